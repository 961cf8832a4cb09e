/*
 * Edits one team settings entry in a dialog: team name, a from/to date range, attendance in and
 * out times, and a location chosen by text search, map long-press or device position. Every input
 * writes straight into the teamSettings object taken from the fragment arguments. Each date or
 * time change also sets teamSettingsList to null, so the next save reloads the team's other
 * entries before checking that the ranges don't overlap. Save runs a fixed chain: name check,
 * reload and replayed click, range check, location text, in/out time labels, then the Firestore
 * write. onCreateView binds the views first, onActivityCreated fills them and requests the map,
 * and onMapReady then reverse-geocodes a starting point; all geocode lookups run on a thread pool
 * and report back through listeners.
 */
package com.raven.fieldforce.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.AddressListAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.tasks.GeocodeTask;
import com.raven.fieldforce.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The fragment is its own listener for map readiness, long-press and my-location events, so the
 * map reports those callbacks directly back here.
 */
public class TeamSettingsFragment extends BaseDialogFragment implements com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,
        com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener, com.google.android.gms.maps.GoogleMap.OnMyLocationClickListener, com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Null until onMapReady runs; onActivityCreated only requests the map while this is still
     * null, and updateMapMarker and onMapLongClick use it without checking.
     */
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Set by the cast in onCreateView and used as the context for pickers and popups, and for the
     * last known location, the permission request, the title and back navigation.
     */
    private HomeActivity activity;
    private View rootView;

    /**
     * Starting position for the map when neither a last known device location nor a stored geo
     * point is available; search picks, long-presses, the location dot and completed reverse
     * lookups replace it.
     */
    private LatLng currentLatLng = new LatLng(23.7899837, 90.4075153);
    /**
     * Cache of the team's settings entries used by the range check; null means not loaded or
     * stale, which makes the save handler fetch it again first.
     */
    private ArrayList<TeamSettings> teamSettingsList;
    /**
     * The entry being edited, read from the "teamSettings" argument; pickers, geocode results and
     * the save handler all read and write this one object.
     */
    private TeamSettings teamSettings;

    private TextView organizationNameText, fromDateView, toDateView, inTimeView, outTimeView;
    private EditText teamNameInput, locationInput;
    private ImageButton searchButton;
    private ProgressBar searchProgressBar;
    private Button saveButton, cancelButton;

    /**
     * Marker added by the latest long-press, kept so its title can be set when that press's
     * reverse lookup returns.
     */
    private com.google.android.gms.maps.model.Marker locationMarker;
    /**
     * Popup from the last search that returned addresses, kept so a later search can dismiss it
     * before showing its own.
     */
    private ListPopupWindow addressPopup;


    /**
     * Public no-argument constructor, which the framework uses when it recreates a fragment.
     */
    public TeamSettingsFragment() {

    }


    /**
     * Returns a fragment with no arguments; the edited entry and organization name are only ever
     * read from arguments, under "teamSettings" and "organizationName".
     */
    public static TeamSettingsFragment newInstance() {
        return new TeamSettingsFragment();
    }

    /**
     * Month is zero-based, as DatePickerDialog expects; the minimum date is now, so days before
     * today can't be picked for either field.
     */
    private void showDatePicker(int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, listener, year, month, day);
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * The false flag gives a 12-hour clock; the same in-time title is shown whether the in or out
     * field opened the picker.
     */
    private void showTimePicker(int hour, int minute, TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, listener, hour, minute, false);
        timePickerDialog.setTitle(R.string.please_select_attendance_in_time);
        timePickerDialog.show();
    }

    /**
     * Attaches every listener and finds every view; it runs from onCreateView, before
     * onActivityCreated writes the initial texts.
     */
    @SuppressLint("SetTextI18n")
    private void bindViews() {
        organizationNameText = rootView.findViewById(R.id.organizationName);

        teamNameInput = rootView.findViewById(R.id.teamName);

        locationInput = rootView.findViewById(R.id.locationSearch);

        fromDateView = rootView.findViewById(R.id.fromDate);
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the stored from-date, or on today when none is set.
                Date date = teamSettings.setFromDate != null ? teamSettings.setFromDate : Calendar.getInstance().getTime();
                int[] defaultDateValues = DateUtils.toDateParts(date);
                // The code treats the month from toDateParts as one-based: a 5 March date gives
                // parts {year, 3, 5}, the picker gets month 2, and onDateSet's month 2 is turned
                // back into 3 for buildDate.
                showDatePicker(defaultDateValues[0], defaultDateValues[1]-1, defaultDateValues[2], new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        teamSettings.setFromDate = DateUtils.buildDate(year, month + 1, day);
                        String dateStr = DateUtils.formatDate(teamSettings.setFromDate, "format12");
                        fromDateView.setText(getString(R.string.from_date_value, dateStr));
                        // A new date makes the cached entries stale for the next save's overlap
                        // check.
                        teamSettingsList = null;
                    }
                });


            }
        });
        // A long press clears the from-date and shows "NULL"; returning true consumes the press,
        // so no click and no picker follow it.
        fromDateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                teamSettings.setFromDate = null;
                fromDateView.setText(getString(R.string.from_date_value, "NULL"));
                teamSettingsList = null;
                return true;
            }
        });


        toDateView = rootView.findViewById(R.id.toDate);
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date date = teamSettings.setToDate != null ? teamSettings.setToDate : Calendar.getInstance().getTime();
                int[] defaultDateValues = DateUtils.toDateParts(date);
                showDatePicker(defaultDateValues[0], defaultDateValues[1]-1, defaultDateValues[2], new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        teamSettings.setToDate = DateUtils.buildDate(year, month + 1, day);
                        String dateStr = DateUtils.formatDate(teamSettings.setToDate, "format12");
                        toDateView.setText(getString(R.string.to_date_value, dateStr));
                        teamSettingsList = null;


                    }
                });
            }
        });

        // Same as the from-date: clears the to-date, shows "NULL" and marks the cache stale.
        toDateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                teamSettings.setToDate = null;
                toDateView.setText(getString(R.string.to_date_value, "NULL"));
                teamSettingsList = null;
                return true;
            }
        });

        inTimeView = rootView.findViewById(R.id.inTime);
        outTimeView = rootView.findViewById(R.id.outTime);
        inTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 8:30 is offered when no in-time is stored yet.
                int hour = 8;
                int minute = 30;

                if (teamSettings.inTime != null) {
                    int[] inTimes = DateUtils.parseTimeParts(teamSettings.inTime);

                    hour = inTimes[0];
                    minute = inTimes[1];
                }

                // parseTimeParts returns -1 for a part it cannot read. Hour and minute fall back to
                // their defaults separately.
                if (hour == -1) {
                    hour = 8;
                }

                if (minute == -1) {
                    minute = 30;
                }
                // The picker reports 24-hour values; the listener stores them as zero-padded
                // 12-hour text in teamSettings.inTime.
                showTimePicker(hour, minute, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                        String amPmValue = "AM";

                        // Mapping: hour 0 becomes 12 AM, 1 to 11 stay AM, 12 stays 12 PM, and 13
                        // to 23 become 1 to 11 PM; for example, 17:05 becomes "05:05 PM".
                        if (hour == 0) {
                            amPmValue = "AM";
                            hour = 12;
                        } else if (hour > 11) {
                            amPmValue = "PM";
                            if (hour > 12) {
                                hour = hour % 12;
                            }
                        } else {
                            amPmValue = "AM";
                        }

                        // Both parts are padded to two digits, so 9:05 gives "09:05" rather than
                        // "9:05".
                        String timeValue = (hour < 10 ? "0" : "") + hour + ":"
                                + (minute < 10 ? "0" : "") + minute + " " + amPmValue;

                        teamSettings.inTime = timeValue;

                        // The save handler recovers the time by splitting this label on ": ", so
                        // the resource text may hold only that one ": " before the value; the time
                        // itself has none.
                        timeValue = getString(R.string.please_select_attendance_in_time_, teamSettings.inTime);

                        inTimeView.setText(timeValue);

                        teamSettingsList = null;
                    }
                });
            }
        });
        outTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 17:30 is offered when no out-time is stored yet.
                int hour = 17;
                int minute = 30;

                if (teamSettings.outTime != null) {
                    int[] outTimes = DateUtils.parseTimeParts(teamSettings.outTime);

                    hour = outTimes[0];
                    minute = outTimes[1];
                }

                if (hour == -1) {
                    hour = 17;
                }

                if (minute == -1) {
                    minute = 30;
                }


                // Same 24-to-12-hour conversion as the in-time picker, stored in outTime; for
                // example, 0:15 becomes "12:15 AM".
                showTimePicker(hour, minute, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                        String amPmValue = "AM";

                        if (hour == 0) {
                            amPmValue = "AM";
                            hour = 12;
                        } else if (hour > 11) {
                            amPmValue = "PM";
                            if (hour > 12) {
                                hour = hour % 12;
                            }
                        } else {
                            amPmValue = "AM";
                        }

                        String timeValue = (hour < 10 ? "0" : "") + hour + ":"
                                + (minute < 10 ? "0" : "") + minute + " " + amPmValue;

                        teamSettings.outTime = timeValue;

                        // This label is split on ": " at save time in the same way as the in-time
                        // label.
                        timeValue = getString(R.string.please_select_attendance_out_time_,
                                teamSettings.outTime);

                        outTimeView.setText(timeValue);

                        teamSettingsList = null;
                    }
                });
            }
        });
        // The search button is hidden and the progress bar shown in its place while a geocode
        // lookup runs, and each lookup's callback swaps them back.
        searchButton = rootView.findViewById(R.id.searchButton);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String locationName = locationInput.getText().toString();
                // The typed text is passed on unchecked; the three-character rule is applied only
                // when saving.
                getGeocode(locationName);
            }
        });
        searchProgressBar = rootView.findViewById(R.id.searchProgressBar);
        searchProgressBar.setVisibility(View.INVISIBLE);

        // The shared positive and negative buttons of the layout get save and cancel labels here.
        saveButton = rootView.findViewById(R.id.positiveButton);
        saveButton.setText(R.string.save);
        cancelButton = rootView.findViewById(R.id.negativeButton);
        cancelButton.setText(R.string.cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed name is used only for a new team (teamId null), where an empty name
                // stops the save with a field error; with a teamId the stored name is kept.
                String teamName = teamNameInput.getText().toString();

                if (teamSettings.teamId == null) {
                    if (teamName.isEmpty()) {
                        teamNameInput.setError(getString(R.string.please_insert_a_team_name));
                        return;
                    } else {
                        teamSettings.teamName = teamName;
                    }

                }


                // The team's other settings entries are loaded first; this click is repeated once they arrive.
                if (teamSettingsList == null && teamSettings.teamId != null) {

                    getTeamSettingsWithDates(teamSettings.teamId);
                    return;
                }

                // For a new team the list stays null, so the range check has nothing to compare
                // and passes.
                boolean isDatesValid = checkIfDatesAreValid(teamSettings);

                if (!isDatesValid) {

                    return;
                }

                String inTime, outTime;

                // Only the text is checked, trimmed to at least three characters; whether a geo
                // point was ever resolved is not checked here.
                if (locationInput.getText().toString().trim().length() < 3) {
                    locationInput.setError(getString(R.string.please_insert_location_name_with_minimum_three_characters));
                    return;
                }

                // The in-time is read back from the label text, not from teamSettings.inTime.
                inTime = inTimeView.getText().toString().trim();

                // This placeholder is the text onActivityCreated shows when no in-time is set, so
                // both strings must stay identical.
                if (inTime.contains("XX:XX AM")) {
                    showMessage(R.string.please_select_attendance_in_time);
                    return;
                }

                // A label of the form "<prefix>: 09:00 AM" splits into two parts and the second,
                // "09:00 AM", is stored; any other part count keeps the previous inTime, and a
                // label with no ": " stops the save.
                if (inTime.contains(": ")) {
                    String[] inTimeParts = inTime.split(": ");
                    if (inTimeParts.length == 2) {
                        teamSettings.inTime = inTimeParts[1];
                    }

                    // The out-time is optional: the placeholder or a label that doesn't split into
                    // two parts leaves outTime as it was.
                    outTime = outTimeView.getText().toString().trim();

                    if (!outTime.contains("XX:XX PM")) {
                        if (outTime.contains(": ")) {
                            String[] outTimeParts = outTime.split(": ");
                            if (outTimeParts.length == 2) {
                                teamSettings.outTime = outTimeParts[1];
                            }
                        }
                    }



                } else {
                    showMessage(R.string.please_select_attendance_in_time);
                    return;
                }

                // Reached only after every check above has passed.
                saveTeamSettings(teamSettings);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
    }

    /**
     * Clears all map overlays, adds one marker titled with the location name, and zooms to level
     * 15 on currentLatLng.
     */
    private void updateMapMarker() {
        googleMap.clear();//remove previous marker

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(currentLatLng).title(teamSettings.setLocationName);
        googleMap.addMarker(markerOptions);

        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f));
    }

    /**
     * Closing goes through the activity's back handling rather than dismissing the dialog
     * directly.
     */
    private void closeFragment() {
        activity.onBackPressed();
    }

    // Compares the date range of the edited entry with the team's other settings entries.
    private boolean checkIfDatesAreValid(final TeamSettings currentTeamSettings) {

        // Starts true, so a null or empty list accepts any range, including one with both dates
        // unset.
        boolean areDatesValid = true;

        if (teamSettingsList != null && !teamSettingsList.isEmpty()) {



            // Latest from-date first, entries without a from-date last.
            Collections.sort(teamSettingsList, new Comparator<TeamSettings>() {
                public int compareByFromDate(TeamSettings teamSettings1, TeamSettings teamSettings2) {
                    if (teamSettings1.setFromDate == null) return 1;
                    if (teamSettings2.setFromDate == null) return -1;
                    // Reversed arguments give descending order, so a later from-date sorts first;
                    // the list is sorted in place.
                    return teamSettings2.setFromDate.compareTo(teamSettings1.setFromDate);
                }

                @Override
                public int compare(TeamSettings o1, TeamSettings o2) {
                    return compareByFromDate(o1, o2);
                }
            });



            // The loop variable shadows the field of the same name, so inside the loop
            // teamSettings means the stored entry being compared.
            for (TeamSettings teamSettings : teamSettingsList) {


                    // Skips the stored copy of the entry being edited; a new entry has no id and
                    // is checked against every entry.
                    if (currentTeamSettings.teamSettingsId != null && currentTeamSettings.teamSettingsId.equals(teamSettings.teamSettingsId)) {

                        continue;
                    }

                    // An entry passes if its dates differ and the edited range starts after the
                    // entry ends or ends before it starts (a missing date passes that test). The
                    // first entry that fails stops the loop and rejects the range.
                    if ((teamSettings.setFromDate != currentTeamSettings.setFromDate
                            || teamSettings.setToDate != currentTeamSettings.setToDate)

                            && (teamSettings.setFromDate == null
                            || currentTeamSettings.setFromDate == null
                            || !teamSettings.setFromDate.equals(currentTeamSettings.setFromDate))

                            && (teamSettings.setToDate == null
                            || currentTeamSettings.setToDate == null
                            || !teamSettings.setToDate.equals(currentTeamSettings.setToDate))

                            && ((currentTeamSettings.setFromDate == null
                            || teamSettings.setToDate == null
                            || currentTeamSettings.setFromDate.after(teamSettings.setToDate))

                            || (currentTeamSettings.setToDate == null
                            || teamSettings.setFromDate == null
                            || currentTeamSettings.setToDate.before(teamSettings.setFromDate)))) {

                        continue;
                    }

                    // Example: a stored entry of 1 to 10 March and an edited range of 5 to 20
                    // March fail both tests (5 March isn't after 10 March, 20 March isn't before 1
                    // March), so the save is rejected; 11 to 20 March would pass.
                    areDatesValid = false;
                    break;


            }
        }

        if (!areDatesValid) {
            // The error is shown here, so the save handler only needs to return.
            showErrorMessage(R.string.please_select_valid_date_range_which_was_not_declared_before);
        }

        return areDatesValid;
    }

    /**
     * Forward lookup of the typed text; the popup is built before the task starts so the result
     * listener can fill and show it.
     */
    private void getGeocode(String address) {
        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(locationInput);
        popup.setWidth(ListPopupWindow.MATCH_PARENT);

        // The spinner replaces the search button until the result callback swaps them back.
        searchButton.setVisibility(View.INVISIBLE);
        searchProgressBar.setVisibility(View.VISIBLE);


        GeocodeTask geocodeTask = new GeocodeTask(address, new GeocodeTask.GeocodeListener() {
            @Override
            public void onGeocodeResult(ArrayList<Address> addresses) {
                // getString and the popup need an attached fragment, so a result that arrives
                // after the screen was left is dropped.
                if (!isAdded()) return;
                searchButton.setVisibility(View.VISIBLE);
                searchProgressBar.setVisibility(View.INVISIBLE);

                // No matches leave the previous popup and location fields untouched and only flag
                // the input.
                if (addresses.isEmpty()) {
                    locationInput.setError(getString(R.string.please_insert_valid_location_name_with_minimum_three_characters));
                } else {

                    // A popup still open from an earlier search is closed before this one shows the
                    // new results.
                    if (addressPopup != null && addressPopup.isShowing()) addressPopup.dismiss();
                    addressPopup = popup;
                    AddressListAdapter adapter = new AddressListAdapter(addresses);
                    popup.setAdapter(adapter);
                    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            popup.dismiss();
                            // A chosen address sets both the geo point and the name, puts the
                            // cursor at the end of the text, and moves the marker through
                            // updateMapMarker.
                            Address address = (Address) adapterView.getItemAtPosition(position);
                            if (address != null) {
                                teamSettings.setGeoLocation = new com.google.firebase.firestore.GeoPoint(address.getLatitude(), address.getLongitude());
                                teamSettings.setLocationName = address.getAddressLine(0);

                                locationInput.setText(teamSettings.setLocationName);
                                locationInput.setSelection(teamSettings.setLocationName.length());

                                currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                                updateMapMarker();
                            }
                        }
                    });
                    popup.show();
                }


            }
        });
        // The thread pool executor lets this lookup run alongside others instead of queuing behind
        // them; each result goes to its own listener.
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Loads every settings entry of the team in the edited entry's organization, with progress
     * shown until either callback runs.
     */
    private void getTeamSettingsWithDates(String teamId) {
        showProgress();
        FirestoreRepository  firestoreRepository = new FirestoreRepository();
        firestoreRepository.getTeamSettings(teamSettings.organizationId, teamId, new FirestoreRepository.TeamSettingsCallback() {
            @Override
            public void onError(String errorMessage) {
                hideProgress();
                showError(errorMessage);
            }

            @Override
            public void onSuccess(String teamId, ArrayList<TeamSettings> list) {

                hideProgress();
                // The replayed click below belongs to a screen still shown.
                if (!isAdded()) return;

                // Even an empty result leaves a non-null list, so the replayed click goes on to
                // the range check instead of fetching again.
                if (teamSettingsList == null) {
                    teamSettingsList = new ArrayList<>();
                }

                teamSettingsList.clear();
                teamSettingsList.addAll(list);

                // Replays the save click, which now passes the reload step and continues with the
                // loaded entries.
                saveButton.performClick();
            }
        });
    }

    /**
     * The parameter shadows the field; the save handler passes that same object.
     */
    private void saveTeamSettings(final TeamSettings teamSettings) {
        showProgress();
        FirestoreRepository firestoreRepository = new FirestoreRepository();
        firestoreRepository.saveTeamSettings(teamSettings, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // The success message is shown before the screen closes.
                showMessage(R.string.team_added_successfully);
                // A screen already left is not closed again, which would close the one shown now.
                if (isAdded()) closeFragment();
            }

            @Override
            public void onError(String errorMessage) {
                hideProgress();
                // On failure the form stays open with progress hidden, so the user can try again.
                showError(errorMessage);
            }
        });
    }


    // Inflates the layout and wires up its views.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        // The cast assumes the host is HomeActivity, whose methods are used throughout.
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_team_settings, container, false);

        // Views must be bound before returning, because onActivityCreated writes into them next.
        bindViews();


        return rootView;
    }

    // Stores the reported device location.
    @Override
    public void onMyLocationClick(Location location) {

        // Only the stored position changes; the marker and the entry's location fields are left as
        // they are.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

    }

    /**
     * Adds nothing to the base class.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    // Sets up the map once it is available.
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Normal map type with zoom controls enabled.
        this.googleMap = googleMap;
        this.googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The location dot, its listeners and the button are enabled only with fine location
        // permission; otherwise the activity is asked to request it and the map keeps the current
        // position.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMyLocationButtonClickListener(this);
            this.googleMap.setOnMyLocationClickListener(this);

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            // The last known device location replaces the default starting point when one exists.
            Location currentLocation = activity.getLastKnownLocation();

            if (currentLocation != null) {
                currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }

        } else {
            activity.requestLocationPermission();
        }



        // A stored geo point wins over the device location, because it is applied after it.
        if (teamSettings.setGeoLocation != null) {
            currentLatLng = new LatLng(teamSettings.setGeoLocation.getLatitude(), teamSettings.setGeoLocation.getLongitude());
        }

        // The reverse lookup places the marker only once an address returns, and it overwrites the
        // entry's name and geo point with that address's line and coordinates.
        setLocationFromCoordinates(currentLatLng.latitude, currentLatLng.longitude);

        // Long-press is registered after the initial lookup has been started.
        this.googleMap.setOnMapLongClickListener(this);

    }

    // Places a marker at the given position and shows its address.
    @Override
    public void onMapLongClick(LatLng latLng) {

        // A map click places the marker at once. The address lookup afterwards sets the marker
        // title, the input text and the teamSettings location fields.
        currentLatLng = latLng;
        googleMap.clear();//remove previous marker

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(currentLatLng);

        // Kept so the lookup below can add the address as the marker's title.
        locationMarker = googleMap.addMarker(markerOptions);


        searchButton.setVisibility(View.INVISIBLE);
        searchProgressBar.setVisibility(View.VISIBLE);

        // Reverse lookup of the pressed point; the first address found supplies the name.
        GeocodeTask geocodeTask = new GeocodeTask(currentLatLng.latitude, currentLatLng.longitude, new GeocodeTask.GeocodeListener() {
            @Override
            public void onGeocodeResult(ArrayList<Address> addresses) {
                searchButton.setVisibility(View.VISIBLE);
                searchProgressBar.setVisibility(View.INVISIBLE);

                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);

                    String addressLine = address.getAddressLine(0);
                    locationMarker.setTitle(addressLine);
                    locationInput.setText(addressLine);
                    // The geo point is the pressed position itself, not the address's coordinates
                    // as in setLocationFromCoordinates, and the marker stays where it was placed.
                    teamSettings.setGeoLocation = new com.google.firebase.firestore.GeoPoint(latLng.latitude, latLng.longitude);
                    teamSettings.setLocationName = addressLine;
                }

            }
        });
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Reverse lookup used when the map becomes ready; the first address found fills the entry and
     * input and moves the marker to that address's coordinates.
     */
    private void setLocationFromCoordinates(double latitude, double longitude) {
        searchButton.setVisibility(View.INVISIBLE);
        searchProgressBar.setVisibility(View.VISIBLE);

        GeocodeTask geocodeTask = new GeocodeTask(latitude, longitude, new GeocodeTask.GeocodeListener() {
            @Override
            public void onGeocodeResult(ArrayList<Address> addresses) {
                searchButton.setVisibility(View.VISIBLE);
                searchProgressBar.setVisibility(View.INVISIBLE);

                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);

                    if (address != null) {
                        teamSettings.setGeoLocation = new com.google.firebase.firestore.GeoPoint(address.getLatitude(), address.getLongitude());
                        teamSettings.setLocationName = address.getAddressLine(0);

                        locationInput.setText(teamSettings.setLocationName);
                        locationInput.setSelection(teamSettings.setLocationName.length());

                        currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                        updateMapMarker();
                    }

                }

            }
        });
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Fills the form from the fragment arguments and requests the map.
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Sets the activity title for this screen.
        activity.showTitleRes(R.string.team_settings);

        Bundle arguments = getArguments();

        String organizationName = null;

        if (arguments != null) {

            // The argument is cast to TeamSettings; this object becomes the one every handler
            // edits.
            teamSettings= (TeamSettings) arguments.getSerializable("teamSettings");
            organizationName = arguments.getString("organizationName", null);
        }

        if (teamSettings != null) {
            // With no organizationName argument, this is set to null.
            organizationNameText.setText(organizationName);
            teamNameInput.setText(teamSettings.teamName);
            // A team that already has a name can't be renamed here; the field is editable only
            // while the name is null or empty.
            if (teamSettings.teamName != null && !teamSettings.teamName.isEmpty()) {
                teamNameInput.setEnabled(false);
            } else {
                teamNameInput.setEnabled(true);
            }


            if (teamSettings.setFromDate != null) {
                String dateStr = DateUtils.formatDate(teamSettings.setFromDate, "format12");
                fromDateView.setText(getString(R.string.from_date_value, dateStr));
            } else {
                fromDateView.setText(getString(R.string.from_date_value, "NULL"));
            }



            if (teamSettings.setToDate != null) {
                String dateStr = DateUtils.formatDate(teamSettings.setToDate, "format12");
                toDateView.setText(getString(R.string.to_date_value, dateStr));
            } else {
                toDateView.setText(getString(R.string.to_date_value, "NULL"));
            }

            if (teamSettings.inTime != null) {
                inTimeView.setText(getString(R.string.please_select_attendance_in_time_, teamSettings.inTime));
            } else {
                // With no stored in-time, the label shows the placeholder the save handler looks
                // for.
                inTimeView.setText(getString(R.string.please_select_attendance_in_time_, "XX:XX AM"));
            }

            // A blank out-time also shows the placeholder, which the save handler treats as no
            // out-time.
            if(teamSettings.outTime != null && !teamSettings.outTime.trim().isEmpty()){
                outTimeView.setText(getString(R.string.please_select_attendance_out_time_, teamSettings.outTime));
            }
            else {
                outTimeView.setText(getString(R.string.please_select_attendance_out_time_, "XX:XX PM"));
            }


            if (teamSettings.setLocationName != null) {
                locationInput.setText(teamSettings.setLocationName);
                // The cursor goes to the end of the prefilled name.
                locationInput.setSelection(locationInput.length());
            }


        }

        // The map is requested only while none has been received, after teamSettings is set, since
        // onMapReady reads it.
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map carry on with its default move to the device location after
        // the toast.
        showAppNameToast();
        return false;
    }
}
