/*
 * Shows the user's organization, its team's attendance settings and today's attendance record on a
 * map and a bottom sheet, and submits or updates attendance. onActivityCreated starts loading the
 * map, then either calls loadOrganizations or waits for the activity's organization fetch through
 * homeReadyListener. Picking an organization clears teamSettings, fetches team settings from
 * Firestore, redraws the map and refreshes the welcome text and attendance status. The attendance
 * button checks network and location and reads the existing record. It then submits a new record
 * or, when that record is more than 100 away, asks whether to update it. Callbacks share
 * organization, teamSettings, googleMap and mapInitialized.
 */
package com.raven.fieldforce.fragments;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.firestore.GeoPoint;
import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.ConnectivityHelper;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Registers itself as the map-ready callback in onActivityCreated and as both my-location
 * listeners in enableMyLocation.
 */
public class HomeFragment extends BaseDialogFragment implements GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        OnMapReadyCallback {

    /**
     * Set in onCreateView. Every other method reads it without a null check, so they rely on
     * onCreateView having run first.
     */
    private HomeActivity activity;
    private View rootView;

    /**
     * Shown only when HomeActivity.organizations has more than one entry; with exactly one, the
     * organization is picked without asking.
     */
    private LinearLayout organizationLayout;
    private Spinner organizationSpinner;

    private TextView userRoleText, reportingLocationText, reportingTimeText, reportedLocationText, reportedTimeText;

    private TextView userDashboardButton, fullDashboardButton;
    private Button requestAttendanceButton;

    private RelativeLayout peekLayout;
    private ImageButton sliderButton;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Null until onMapReady. updateMap and onResume check for null, and enableMyLocation is only
     * reached after that check or from onMapReady.
     */
    private GoogleMap googleMap;
    /**
     * Fallback map position, used until a fix arrives through onMyLocationClick(Location) or
     * getLastKnownLocation(). updateMap() replaces it only when the last known location is
     * non-null.
     */
    private LatLng currentLatLng = new LatLng(23.7899837, 90.4075153);
    /**
     * Becomes true only inside the callback registered in onMapReady. Until then updateMap() draws
     * markers but never moves the camera, and onPause() saves no focus.
     */
    private boolean mapInitialized = false;

    /**
     * Created only on the more-than-one-organization path in loadOrganizations.
     */
    private OrganizationSpinnerAdapter organizationAdapter;
    private Organization organization;
    /**
     * Holds the result of findTeamId from the latest loadTeamSettings call; null when no team
     * matched.
     */
    private String teamId;

    /**
     * Static, so the cache is shared by every instance and outlives the fragment. loadTeamSettings
     * puts the fetched list here before sorting it in place, so a cached list of several settings
     * ends up newest-first.
     */
    public static final HashMap<String, ArrayList<TeamSettings>> teamSettingsCache = new HashMap<>();
    public static final HashMap<String, Team> teamCache = new HashMap<>();
    /**
     * Null means no usable settings. submitAttendance and updateAttendance then stop with an
     * alert, and updateMap draws no team marker. It is reset to null on every organization change,
     * before the new settings arrive.
     */
    private TeamSettings teamSettings = null;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Must run after rootView is inflated. Both dashboard buttons start hidden, and the attendance
     * button's state is left to updateWelcomeMessage.
     */
    private void initViews() {
        organizationLayout = rootView.findViewById(R.id.organizationSpLay);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);

        userRoleText = rootView.findViewById(R.id.userRole);
        reportingLocationText = rootView.findViewById(R.id.reportingLocation);
        reportingTimeText = rootView.findViewById(R.id.reportingTime);
        reportedLocationText = rootView.findViewById(R.id.reportedLocation);
        reportedTimeText = rootView.findViewById(R.id.reportedTime);

        userDashboardButton = rootView.findViewById(R.id.userDashboard);
        userDashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showIndividualDashboard(organization);
            }
        });
        userDashboardButton.setVisibility(View.GONE);

        fullDashboardButton = rootView.findViewById(R.id.fullDashboard);
        fullDashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showGroupDashboard(organization);
            }
        });
        fullDashboardButton.setVisibility(View.GONE);

        requestAttendanceButton = rootView.findViewById(R.id.reqAttendance);
        // The button is enabled only by updateWelcomeMessage after it has checked organization and
        // organizationId, so organization is non-null when this runs.
        requestAttendanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before location, so an offline user sees only the
                // network alert.
                if (!ConnectivityHelper.getInstance().isConnected()) {
                    showAlert(R.string.network_connection_lost_please_check_internet_connection);
                    return;
                }

                // With no location fix, the path splits on fine-location permission. Without the
                // permission it asks for it. With it, tracking is started and the user is asked to
                // enable GPS. Either way nothing is submitted.
                if (activity.getLastKnownLocation() == null) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestLocationPermission();
                        return;
                    }
                    activity.startLocationTracking();
                    showAlert(R.string.gps_location_disabled_please_enable_gps);
                    return;
                }

                // From here, every outcome hides the progress: a failed lookup directly, and
                // onSuccess either directly before the dialog, or inside submitAttendance(), which
                // hides it on each early return and in both completion callbacks.
                showLoadingProgress();

                final FirestoreRepository repository = new FirestoreRepository();
                // The existing record decides the path. With null or a locationDistance of 100 or
                // less, say 80, a new record is submitted. With 150 the progress is hidden and the
                // user chooses in showAttendanceDialog.
                repository.getUserAttendance(organization.organizationId, new FirestoreRepository.AttendanceCallback() {
                    @Override
                    public void onSuccess(AttendanceInfo attendanceInfo) {
                        // The status panel is refreshed from this lookup before either path runs.
                        showAttendanceStatus(attendanceInfo);
                        if (attendanceInfo != null && attendanceInfo.locationDistance > 100) {
                            hideProgress();
                            showAttendanceDialog(attendanceInfo);
                        } else {
                            submitAttendance();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideProgress();
                        showToast(error);
                    }
                });
            }
        });

        initBottomSheet();
    }

    /**
     * Looks up the sheet views and the behavior. Both the slider button and the peek layout toggle
     * the sheet, and the callback keeps the slider's selected state in step with it.
     */
    private void initBottomSheet() {
        peekLayout = rootView.findViewById(R.id.peekLay);
        sliderButton = rootView.findViewById(R.id.sliderButton);

        View bottomSheet = rootView.findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        sliderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the tap through the peek layout's listener, so the toggle rule lives in
                // one place.
                peekLayout.performClick();
            }
        });

        peekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a collapsed sheet expands. Any other state, including expanded or one that
                // is still settling, is sent to collapsed.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int newState) {
                    // Called on every state change and also on every onSlide step during a drag.
                    showAppNameToast();
                    // States other than collapsed and expanded leave the slider's selection as it
                    // was.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            sliderButton.setSelected(false);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            sliderButton.setSelected(true);
                            break;
                    }
                }

                @Override
                public void onSlide(View view, float v) {
                    showAppNameToast();
                }
            });
        }
    }

    /**
     * The caller has already hidden the progress. The positive button overwrites the existing
     * record through updateAttendance, and the negative button writes a new one through
     * submitAttendance. Cancelling or touching outside closes the dialog and writes nothing.
     */
    private void showAttendanceDialog(final AttendanceInfo attendanceInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location_change_with_in_time);
        builder.setMessage(R.string.location_change_with_in_time_message);
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setPositiveButton(R.string.update_in_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updateAttendance(attendanceInfo);
            }
        });
        builder.setNegativeButton(R.string.submit_as_out_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitAttendance();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Validates organization and teamSettings, then builds a new record from the current user, the
     * last known location, the device clock and the chosen team settings, and writes it. Every
     * early return hides the progress because the click handler showed it. The location is read
     * again here, relying on the click handler's earlier non-null check.
     */
    private void submitAttendance() {
        if (organization == null) {
            hideProgress();
            return;
        }
        if (organization.organizationId == null) {
            hideProgress();
            return;
        }

        // teamSettings is still null if no team matched, the settings fetch failed or returned
        // nothing, or the fetch has not finished since the organization changed.
        if (teamSettings == null) {
            hideProgress();
            showAlert(R.string.please_create_team_with_location_and_time_settings);
            return;
        }

        if (teamSettings.teamId == null || teamSettings.teamId.trim().isEmpty()) {
            hideProgress();
            showAlert(R.string.please_create_team_with_location_and_time_settings);
            return;
        }

        Location lastKnownLocation = activity.getLastKnownLocation();
        AttendanceInfo attendanceInfo = new AttendanceInfo();
        attendanceInfo.userId = activity.currentUser.getUid();
        attendanceInfo.userName = activity.currentUser.getDisplayName();
        attendanceInfo.attendanceGeoLocation = new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        attendanceInfo.attendanceLocationName = activity.getCurrentAddress();
        // Records whether the device clock is set automatically, alongside the local in-time taken
        // from that clock.
        attendanceInfo.isAutomaticTime = AppUtils.isAutoTimeEnabled(activity);
        Calendar calendar = Calendar.getInstance();
        // Built from the device's local hour and minute; at 9:05 this passes 9 and 5 to
        // DateUtils.formatTime.
        attendanceInfo.attendanceInTime = DateUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // The team's configured times and place are copied into the record, so it keeps the
        // settings it was judged against.
        attendanceInfo.teamId = teamSettings.teamId;
        attendanceInfo.organizationId = organization.organizationId;
        attendanceInfo.attendanceSetInTime = teamSettings.inTime;
        attendanceInfo.attendanceSetOutTime = teamSettings.outTime;
        attendanceInfo.attendanceSetGeoLocation = teamSettings.setGeoLocation;
        attendanceInfo.attendanceSetLocationName = teamSettings.setLocationName;
        // Distance from the team's set location to the user's fix. The proximity label is derived
        // from that distance.
        attendanceInfo.locationDistance = AppUtils.distanceBetween(attendanceInfo.attendanceSetGeoLocation, attendanceInfo.attendanceGeoLocation);
        attendanceInfo.locationStatus = AppUtils.getProximityLabel(attendanceInfo.locationDistance);

        final FirestoreRepository repository = new FirestoreRepository();
        // Shown again because the dialog path reaches here with the progress hidden.
        showLoadingProgress();
        repository.submitAttendance(attendanceInfo, organization.organizationId, attendanceInfo.teamId, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                showToast(R.string.your_attendance_submitted_successfully);
                // Reloads the record so the reported time and location reflect what was just
                // written.
                loadAttendanceStatus(organization.organizationId);
            }

            @Override
            public void onError(String error) {
                hideProgress();
                showToast(error);
            }
        });
    }

    /**
     * With fine-location permission it starts the activity's tracking and turns on the map's
     * my-location layer, listeners and button. Without it, it only asks for permission, and
     * onResume retries after it is granted. Callers must make sure googleMap is non-null.
     */
    private void enableMyLocation() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startLocationTracking();
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
            googleMap.setOnMyLocationClickListener(this);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            activity.requestLocationPermission();
        }
    }

    /**
     * Redraws the map. It takes the last known fix if there is one, clears all markers, adds the
     * team's set-location marker, and fits the camera to both points once the map has loaded. With
     * teamSettings null the bounds hold the user's point alone.
     */
    private void updateMap() {
        // Settings can load before the map is ready; onMapReady draws them then.
        if (googleMap == null) {
            return;
        }
        Location lastKnownLocation = activity.getLastKnownLocation();
        if (lastKnownLocation != null) {
            currentLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }

        // Clearing first keeps repeated calls from stacking duplicate markers.
        googleMap.clear();
        LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();
        latLngBoundBuilder.include(currentLatLng);
        if (teamSettings != null) {
            // Assumes any non-null teamSettings carries a setGeoLocation.
            LatLng setLatLng = new LatLng(teamSettings.setGeoLocation.getLatitude(), teamSettings.setGeoLocation.getLongitude());
            latLngBoundBuilder.include(setLatLng);
            googleMap.addMarker(new MarkerOptions().position(setLatLng).title(teamSettings.setLocationName));
        }

        // Bounds-based camera updates need a laid-out map, so the camera moves only after
        // onMapLoaded has set the flag. Earlier calls only draw markers.
        if (mapInitialized) {
            // Fits both points with 50 pixels of padding on each side.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBoundBuilder.build(), 50);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Disables the attendance button first, so every early return leaves it disabled. Only an
     * organization that passes all checks gets the role line, a status load and an enabled button.
     */
    private void updateWelcomeMessage() {
        requestAttendanceButton.setEnabled(false);
        if (organization == null) {
            return;
        }
        if (organization.organizationId == null) {
            return;
        }
        if (organization.toString().isEmpty()) {
            return;
        }
        if (organization.ownerId == null) {
            return;
        }
        // The role checks run in a fixed order and the first match wins. A user listed in both
        // admins and teamAdmins gets the admin line, and anyone in no list gets the member line.
        String welcome = getString(R.string.home_welcome_message, activity.currentUser.getDisplayName());
        String userId = activity.currentUser.getUid();
        if (organization != null) {
            if (organization.ownerId.equals(userId)) {
                welcome += "\n" + getString(R.string.you_are_owner, organization.organizationName);
            } else if (organization.superAdmins != null && organization.superAdmins.contains(userId)) {
                welcome += "\n" + getString(R.string.you_are_super_admin, organization.organizationName);
            } else if (organization.admins != null && organization.admins.contains(userId)) {
                welcome += "\n" + getString(R.string.you_are_admin, organization.organizationName);
            } else if (organization.teamAdmins != null && organization.teamAdmins.contains(userId)) {
                welcome += "\n" + getString(R.string.you_are_team_admin, organization.organizationName);
            } else {
                welcome += "\n" + getString(R.string.you_are_member, organization.organizationName);
            }
            // The attendance status is loaded only for an organization that passed every check
            // above.
            loadAttendanceStatus(organization.organizationId);
            requestAttendanceButton.setEnabled(true);
        }
        userRoleText.setText(welcome);
    }

    /**
     * Branches on the size of HomeActivity.organizations. With none it sends the user to the
     * organizations screen. With one it picks it directly. With more it fills the spinner, whose
     * selection runs the same steps and also collapses the sheet.
     */
    private void loadOrganizations() {
        if (HomeActivity.organizations.isEmpty()) {
            // Only while Home is on screen: a screen opened over it, such as a tapped request,
            // stays.
            if (!isResumed()) {
                return;
            }
            showToast(R.string.you_have_no_organization_yet);
            activity.showOrganizationsFragment();
        } else if (HomeActivity.organizations.size() <= 1) {
            organizationLayout.setVisibility(View.GONE);
            organization = HomeActivity.organizations.get(0);
            // Cleared before the fetch, so settings from the previously chosen organization can't
            // be submitted while the new ones load.
            teamSettings = null;
            loadTeamSettings();
            // getTeams is called with a null callback; nothing here reads its result.
            prefetchTeams(organization.organizationId);
            updateWelcomeMessage();
        } else {
            organizationLayout.setVisibility(View.VISIBLE);
            organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, HomeActivity.organizations);
            organizationSpinner.setAdapter(organizationAdapter);
            organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    organization = organizationAdapter.getItem(position);
                    teamSettings = null;
                    loadTeamSettings();
                    prefetchTeams(organization.organizationId);
                    updateWelcomeMessage();
                    // Collapses the sheet after each organization change.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Returns the first team, in organization.teams order, that also appears in the teams from
     * PreferenceStore, or null if either list is missing or empty or nothing matches. With
     * organization teams [a, b, c] and stored teams [c, b], it returns b.
     */
    private String findTeamId() {
        if (organization == null) return null;
        if (organization.organizationId == null) return null;
        if (organization.teams == null) return null;
        if (organization.teams.isEmpty()) return null;
        ArrayList<String> teams = PreferenceStore.getTeams();
        if (teams == null) return null;
        for (String team : organization.teams) {
            if (teams.contains(team)) {
                return team;
            }
        }
        return null;
    }

    /**
     * Shows the not-found message when no team matches. Otherwise it fetches the team's settings,
     * picks one for today, shows it and redraws the map. The callback's teamId parameter shadows
     * the field of the same name.
     */
    private void loadTeamSettings() {
        teamId = findTeamId();
        if (teamId == null) {
            reportingLocationText.setText(R.string.team_or_team_attendance_settings_not_found);
        } else {
            final FirestoreRepository repository = new FirestoreRepository();
            repository.getTeamSettings(organization.organizationId, teamId, new FirestoreRepository.TeamSettingsCallback() {
                @Override
                public void onSuccess(String teamId, ArrayList<TeamSettings> teamSettingsList) {
                    // An empty result leaves teamSettings null, so attendance can't be submitted.
                    if (teamSettingsList == null || teamSettingsList.isEmpty()) {
                        reportingLocationText.setText(R.string.team_or_team_attendance_settings_not_found);
                    } else {
                        teamSettingsCache.put(teamId, teamSettingsList);
                        // Picks by date. Suppose one entry starts next month with no end, and
                        // another started last month and ends next week. Sorting puts next month's
                        // first; it is skipped because it starts after today, so the other is
                        // chosen. If none covers today, the last entry after sorting is used: an
                        // undated one, or else the oldest.
                        if (teamSettingsList.size() > 1) {
                            // Newest start date first; settings without a start date go last
                            Collections.sort(teamSettingsList, new Comparator<TeamSettings>() {
                                @Override
                                public int compare(TeamSettings settings1, TeamSettings settings2) {
                                    if (settings1.setFromDate == null) return 1;
                                    if (settings2.setFromDate == null) return -1;
                                    return settings2.setFromDate.compareTo(settings1.setFromDate);
                                }
                            });
                            AppUtils.isAutoTimeEnabled(activity);
                            Calendar calendar = Calendar.getInstance();
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            calendar.get(Calendar.HOUR_OF_DAY);
                            calendar.get(Calendar.MINUTE);
                            // set() does not clear milliseconds, so they are cleared too:
                            // todayDate is today's midnight, as the stored dates are.
                            calendar.set(year, month, day, 0, 0, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Use the first settings whose date range covers today, else the last one
                            Date todayDate = calendar.getTime();
                            teamSettings = null;
                            for (TeamSettings setting : teamSettingsList) {
                                if (setting.setFromDate != null && setting.setFromDate.after(todayDate)) {
                                    continue;
                                }
                                // Both bounds are inclusive. A setToDate equal to today's midnight
                                // is not after todayDate, so that entry still counts.
                                if (setting.setToDate != null && todayDate.after(setting.setToDate)) {
                                    continue;
                                }
                                teamSettings = setting;
                                break;
                            }
                            if (teamSettings == null) {
                                teamSettings = teamSettingsList.get(teamSettingsList.size() - 1);
                            }
                        } else {
                            // A single entry is used whatever its date range.
                            teamSettings = teamSettingsList.get(0);
                        }
                        showTeamSettings();
                    }
                    // Runs even when the list was empty, redrawing the map without a team marker.
                    updateMap();
                }

                @Override
                public void onError(String error) {
                    // On failure teamSettings stays null and the map is not redrawn.
                    reportingLocationText.setText(R.string.team_or_team_attendance_settings_not_found);
                }
            });
        }
    }

    /**
     * Expects teamSettings to be non-null; it is called only right after a setting has been
     * chosen.
     */
    private void showTeamSettings() {
        reportingLocationText.setText(teamSettings.setLocationName);
        // Shows two lines: the set in-time after "In : " and the set out-time after "Out : ".
        reportingTimeText.setText("In : " + teamSettings.inTime + "\nOut : " + teamSettings.outTime);
    }

    /**
     * Overwrites the fields of the existing record with the current user, location, clock and
     * settings, including attendanceInTime, and writes it through updateUserAttendance. A record
     * with no attendanceId is treated as new and goes to submitAttendance instead. Reached from
     * the dialog with the progress already hidden.
     */
    private void updateAttendance(AttendanceInfo attendanceInfo) {
        if (attendanceInfo.attendanceId == null || attendanceInfo.attendanceId.isEmpty()) {
            submitAttendance();
            return;
        }
        if (organization == null) {
            showToast(R.string.unknown_error);
            hideProgress();
            return;
        }
        if (organization.organizationId == null) {
            showToast(R.string.unknown_error);
            hideProgress();
            return;
        }

        if (teamSettings == null) {
            hideProgress();
            showAlert(R.string.please_create_team_with_location_and_time_settings);
            return;
        }

        if (teamSettings.teamId == null || teamSettings.teamId.trim().isEmpty()) {
            hideProgress();
            showAlert(R.string.please_create_team_with_location_and_time_settings);
            return;
        }

        // As in submitAttendance, relies on the click handler having found a non-null fix.
        Location lastKnownLocation = activity.getLastKnownLocation();

        attendanceInfo.userId = activity.currentUser.getUid();
        attendanceInfo.userName = activity.currentUser.getDisplayName();
        attendanceInfo.attendanceGeoLocation = new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        attendanceInfo.attendanceLocationName = activity.getCurrentAddress();
        attendanceInfo.isAutomaticTime = AppUtils.isAutoTimeEnabled(activity);
        Calendar calendar = Calendar.getInstance();
        attendanceInfo.attendanceInTime = DateUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        attendanceInfo.teamId = teamSettings.teamId;
        attendanceInfo.organizationId = organization.organizationId;
        attendanceInfo.attendanceSetInTime = teamSettings.inTime;
        attendanceInfo.attendanceSetOutTime = teamSettings.outTime;
        attendanceInfo.attendanceSetGeoLocation = teamSettings.setGeoLocation;
        attendanceInfo.attendanceSetLocationName = teamSettings.setLocationName;
        attendanceInfo.locationDistance = AppUtils.distanceBetween(attendanceInfo.attendanceSetGeoLocation, attendanceInfo.attendanceGeoLocation);
        attendanceInfo.locationStatus = AppUtils.getProximityLabel(attendanceInfo.locationDistance);

        final FirestoreRepository repository = new FirestoreRepository();
        showLoadingProgress();
        repository.updateUserAttendance(attendanceInfo, organization.organizationId, attendanceInfo.teamId, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                showToast(R.string.your_attendance_submitted_successfully);
                loadAttendanceStatus(organization.organizationId);
            }

            @Override
            public void onError(String error) {
                hideProgress();
                showToast(error);
            }
        });
    }

    /**
     * Has three outcomes. A null record shows "Absent" in both fields. A record with serverTime
     * shows its in-time, its out-time or "Pending", and its location name. A record without
     * serverTime shows "Unknown". The in-time shown comes from serverTime, not from
     * attendanceInTime.
     */
    private void showAttendanceStatus(AttendanceInfo attendanceInfo) {
        String reportTime;
        if (attendanceInfo != null) {
            reportTime = null;
            if (attendanceInfo.serverTime != null) {
                reportTime = "In : " + DateUtils.formatDate(attendanceInfo.serverTime, "format10");
                if (attendanceInfo.attendanceOutTime != null) {
                    reportTime = reportTime + "\nOut : " + DateUtils.formatDate(attendanceInfo.attendanceOutTime, "format10");
                } else {
                    reportTime = reportTime + "\nOut : Pending";
                }
                reportedLocationText.setText(attendanceInfo.attendanceLocationName);
            }
            if (reportTime != null) {
                reportedTimeText.setText(reportTime);
            } else {
                reportedTimeText.setText("In : Unknown\nOut : Unknown");
                reportedLocationText.setText("Unknown");
            }
        } else {
            reportedTimeText.setText("Absent");
            reportedLocationText.setText("Absent");
        }
    }

    /**
     * Starts a team fetch for the organization with no callback, so this class does nothing with
     * the result.
     */
    private void prefetchTeams(String organizationId) {
        FirestoreRepository repository = new FirestoreRepository();
        repository.getTeams(organizationId, null);
    }

    @Override
    public void onResume() {
        // Marks Home in the navigation. When fine-location permission is now granted, it sets the
        // activity flag. My-location is enabled only when a map exists and googleMap.isMyLocationEnabled() returns
        // false.
        super.onResume();

        activity.navigationView.setCheckedItem(R.id.navHome);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            activity.locationPermissionGranted = true;
            if (googleMap != null && !googleMap.isMyLocationEnabled()) {
                enableMyLocation();
            }
        }
    }

    /**
     * Saves the camera only after the map has loaded, so the default camera shown before load
     * never overwrites the stored focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (googleMap != null && mapInitialized) {
            PreferenceStore.saveHomeLastFocus(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value of getActivity() must be a HomeActivity; any other type throws ClassCastException.
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // initViews runs after rootView is assigned, since it looks every view up from rootView.
        initViews();
        return rootView;
    }

    /**
     * Only updates the fallback position; the map is not redrawn until the next updateMap call.
     */
    @Override
    public void onMyLocationClick(Location location) {
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the map, enables my-location, and draws markers at once without moving the camera.
     * When loading finishes, the callback sets mapInitialized, restores the saved focus, and calls
     * updateMap, which animates from there to fit the current bounds.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        enableMyLocation();
        mapInitialized = false;
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapInitialized = true;
                // Restore the last saved camera position; values at or below -1000 count as unset
                HashMap<String, Float> lastFocus = PreferenceStore.getHomeLastFocus();
                if (lastFocus != null) {
                    Float lat = lastFocus.get("homeLastFocusedLat");
                    Float lng = lastFocus.get("homeLastFocusedLng");
                    Float zoom = lastFocus.get("homeLastFocusedZoom");
                    // A saved value of -1000 or lower in any of the three fields skips the restore
                    // and leaves the map's default camera.
                    if (!(lat <= -1000) && !(lng <= -1000) && !(zoom <= -1000)) {
                        LatLng latLng = new LatLng(lat, lng);
                        HomeFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                    }
                }
                updateMap();
            }
        });
        updateMap();
    }

    /**
     * Starts the async map load, then clears organization and runs updateWelcomeMessage so the
     * attendance button starts disabled. It then waits on an ongoing fetch, starts a fetch when
     * there are no organizations, or uses the loaded list directly.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.home);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        organization = null;
        updateWelcomeMessage();

        // The activity is already fetching, so this only shows the progress and registers to hear
        // when the fetch ends.
        if (HomeActivity.dataLoading) {
            showLoadingProgress();
            activity.setLoadListener(homeReadyListener);
        } else if (HomeActivity.organizations.isEmpty()) {
            activity.setLoadListener(homeReadyListener);
            activity.fetchOrganizations();
            showLoadingProgress();
        } else {
            loadOrganizations();
        }
    }

    /**
     * On success it loads organizations. On failure it starts another fetch and shows the progress
     * again, so it retries after every failure.
     */
    private HomeActivity.DataReadyListener homeReadyListener = new HomeActivity.DataReadyListener() {
        @Override
        public void onReady(boolean success) {
            hideProgress();
            if (success) {
                loadOrganizations();
            } else {
                activity.fetchOrganizations();
                showLoadingProgress();
            }
        }
    };

    @Override
    public boolean onMyLocationButtonClick() {
        showAppNameToast();
        // Returning false lets the map still run its default my-location button behavior.
        return false;
    }

    /**
     * Public refresh of the reported time and location panel. Errors are ignored, leaving the
     * panel's previous text.
     */
    public void loadAttendanceStatus(String organizationId) {
        final FirestoreRepository repository = new FirestoreRepository();
        repository.getUserAttendance(organizationId, new FirestoreRepository.AttendanceCallback() {
            @Override
            public void onSuccess(AttendanceInfo attendanceInfo) {
                showAttendanceStatus(attendanceInfo);
            }

            @Override
            public void onError(String error) {
            }
        });
    }
}
