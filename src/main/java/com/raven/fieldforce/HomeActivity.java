/*
 * Hosts the signed-in screens and the data they share. onCreate sends a signed-out user back to
 * InitialActivity; otherwise it builds the drawer, puts HomeFragment in the container on a fresh
 * start and loads the member requests. Drawer items and the public show methods all go through
 * show(), which swaps the fragment in R.id.fragmentContainer and adds it to the back stack.
 * fetchOrganizations raises dataLoading until its callback ends and then calls the registered
 * DataReadyListener at most once. Location tracking needs the fine location permission:
 * startLocationTracking asks for it if missing, the grant result starts tracking again, each fix
 * is stored and geocoded, and onDestroy stops the updates.
 */
package com.raven.fieldforce;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.raven.fieldforce.fcm.DeleteTokenService;
import com.raven.fieldforce.fragments.AdminsFragment;
import com.raven.fieldforce.fragments.AttendanceReportFragment;
import com.raven.fieldforce.fragments.GroupAttendanceFragment;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.fragments.InformationFragment;
import com.raven.fieldforce.fragments.LocationSummaryFragment;
import com.raven.fieldforce.fragments.MemberRequestsFragment;
import com.raven.fieldforce.fragments.MembersFragment;
import com.raven.fieldforce.fragments.OrganizationsFragment;
import com.raven.fieldforce.fragments.ProfileFragment;
import com.raven.fieldforce.fragments.SettingsFragment;
import com.raven.fieldforce.fragments.SummaryFragment;
import com.raven.fieldforce.fragments.SuperAdminFragment;
import com.raven.fieldforce.fragments.TeamAdminFragment;
import com.raven.fieldforce.fragments.TeamListFragment;
import com.raven.fieldforce.fragments.TeamSettingsFragment;
import com.raven.fieldforce.fragments.WeeklyHolidayFragment;
import com.raven.fieldforce.fragments.YearlyHolidayFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.tasks.GeocodeTask;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.raven.fieldforce.utils.FragmentUtils;
import com.raven.fieldforce.utils.PreferenceStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The screen after sign-in. It hosts every screen of fragments/ in R.id.fragmentContainer, opened
 * from the drawer or by the fragments' show methods, and keeps what they share: the user's
 * organizations and invitations, and the device's location.
 */
public class HomeActivity extends MainActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code checked in onRequestPermissionsResult, so results of other permission requests
     * are ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 101;

    /**
     * Static, so every instance and the fragments see the same lists, and they outlive the
     * activity; signOut empties both.
     */
    public static final ArrayList<Organization> organizations = new ArrayList<>();
    public static final ArrayList<Request> requests = new ArrayList<>();
    /**
     * True from the start of fetchOrganizations until its callback ends, on success or error.
     */
    public static boolean dataLoading = false;
    public static final HashMap<String, Boolean> superAdminFlags = new HashMap<>();
    public static final HashMap<String, Boolean> ownerFlags = new HashMap<>();
    public static final HashMap<String, Boolean> adminFlags = new HashMap<>();

    public NavigationView navigationView;
    /**
     * Set true only when a permission request made here comes back granted; a permission granted
     * earlier still lets tracking start but leaves this false.
     */
    public boolean locationPermissionGranted = false;

    private DrawerLayout drawerLayout;
    /**
     * One-shot: it is cleared before it is called, so each listener hears about one load at most.
     */
    private DataReadyListener loadListener;
    private LocationManager locationManager;
    /**
     * Latest fix, or null until the first update or cached fix arrives.
     */
    private Location lastLocation;
    /**
     * First address line of a geocoded fix; geocoding finishes later, so this can lag behind
     * lastLocation.
     */
    private String currentAddress;

    /**
     * Registered with requestLocationUpdates, removed in onDestroy, and also called directly with
     * the cached fix in startLocationTracking.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            // The address comes back later in onGeocodeResult; an empty result keeps the previous
            // address.
            new GeocodeTask(location.getLatitude(), location.getLongitude(), new GeocodeTask.GeocodeListener() {
                @Override
                public void onGeocodeResult(ArrayList<Address> addresses) {
                    if (!addresses.isEmpty()) {
                        currentAddress = addresses.get(0).getAddressLine(0);
                    }
                }
            }).execute();
        }

        // Empty bodies, needed only to satisfy the LocationListener interface.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Called once when the organizations load that runs, or the next one, ends.
     */
    public interface DataReadyListener {
        void onReady(boolean success);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A notification can open this screen after the user has signed out.
        if (currentUser == null) {
            // Return before any view is set up, so nothing below runs without a user.
            startActivity(new Intent(this, InitialActivity.class));
            finish();
            return;
        }
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        // updateNavHeader reads header 0, so the header has to be inflated first.
        navigationView.inflateMenu(R.menu.drawer_menu);
        navigationView.inflateHeaderView(R.layout.nav_header);
        navigationView.setNavigationItemSelectedListener(this);
        updateNavHeader();
        // Skipped by the early return above, which is why onDestroy checks it for null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // After a recreation the fragment manager restores its own screens, so adding HomeFragment
        // again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentUtils.replaceFragment(getSupportFragmentManager(), HomeFragment.newInstance(), R.id.fragmentContainer, "HomeFragment", false);
            // A launch intent whose type is "newMemberRequest" opens the requests screen on top of
            // home.
            if ("newMemberRequest".equals(getIntent().getStringExtra("type"))) {
                showRequestsFragment();
            }
        }
        // Runs on every creation, recreations included.
        loadRequests();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for every item, including sign-out.
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.navHome) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, leaving only
            // what was shown without one.
            getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (id == R.id.navOrganizations) {
            showOrganizationsFragment();
        } else if (id == R.id.navDashboard) {
            show(GroupAttendanceFragment.newInstance(), null);
        } else if (id == R.id.navAttendanceReport) {
            show(AttendanceReportFragment.newInstance(), null);
        } else if (id == R.id.navSummary) {
            show(SummaryFragment.newInstance(), null);
        } else if (id == R.id.navLocationSummary) {
            show(LocationSummaryFragment.newInstance(), null);
        } else if (id == R.id.navWeeklyHoliday) {
            show(WeeklyHolidayFragment.newInstance(), null);
        } else if (id == R.id.navYearlyHoliday) {
            show(YearlyHolidayFragment.newInstance(), null);
        } else if (id == R.id.navProfile) {
            show(ProfileFragment.newInstance(), null);
        } else if (id == R.id.navRequests) {
            showRequestsFragment();
        } else if (id == R.id.navSettings) {
            show(new SettingsFragment(), null);
        } else if (id == R.id.navAboutUs) {
            // The information screen gets an image, a title and a description under these keys.
            Bundle args = new Bundle();
            args.putInt("keyInfoImageResource", R.mipmap.ic_launcher);
            args.putString("keyInfoTitle", getString(R.string.about_us));
            args.putString("keyInfoDescription", getString(R.string.about_us_description));
            show(InformationFragment.newInstance(), args);
        } else if (id == R.id.navSignOut) {
            signOut();
        }
        // Returning true shows the chosen item as selected in the drawer.
        return true;
    }

    /**
     * Replaces the content with the fragment, tagged with its class name, on the back stack.
     */
    private void show(Fragment fragment, Bundle args) {
        // Non-null args replace any arguments newInstance may have set.
        if (args != null) {
            fragment.setArguments(args);
        }
        // The tag is the simple class name, so two screens of the same class share a tag.
        FragmentUtils.replaceFragment(getSupportFragmentManager(), fragment, R.id.fragmentContainer, fragment.getClass().getSimpleName());
    }

    private Bundle organizationArgs(Organization organization) {
        Bundle args = new Bundle();
        // The whole Organization goes in as a Serializable under "organization".
        args.putSerializable("organization", organization);
        return args;
    }

    /**
     * These three keys are shared by the team list, members and team admin screens.
     */
    private Bundle teamArgs(String organizationId, String organizationName, String ownerName) {
        Bundle args = new Bundle();
        args.putString("organizationId", organizationId);
        args.putString("organizationName", organizationName);
        args.putString("ownerName", ownerName);
        return args;
    }

    public void showIndividualDashboard(Organization organization) {
        show(AttendanceReportFragment.newInstance(), organizationArgs(organization));
    }

    public void showGroupDashboard(Organization organization) {
        show(GroupAttendanceFragment.newInstance(), organizationArgs(organization));
    }

    public void showOrganizationsFragment() {
        show(OrganizationsFragment.newInstance(), null);
    }

    public void showSuperAdmins(Organization organization) {
        show(SuperAdminFragment.newInstance(), organizationArgs(organization));
    }

    public void showAdmins(Organization organization) {
        show(AdminsFragment.newInstance(), organizationArgs(organization));
    }

    public void showTeams(Organization organization) {
        // The team list gets only the id, name and owner name, not the Organization itself.
        show(TeamListFragment.newInstance(), teamArgs(organization.organizationId, organization.organizationName, organization.ownerName));
    }

    public void showRequestsFragment() {
        show(MemberRequestsFragment.newInstance(), null);
    }

    /**
     * canModify is stored under "hasPermissionToModifyMembers".
     */
    public void showMembers(String organizationId, String organizationName, String ownerName, Team team, boolean canModify) {
        Bundle args = teamArgs(organizationId, organizationName, ownerName);
        args.putSerializable("team", team);
        args.putBoolean("hasPermissionToModifyMembers", canModify);
        show(MembersFragment.newInstance(), args);
    }

    public void showTeamAdmins(String organizationId, String organizationName, String ownerName, Team team) {
        Bundle args = teamArgs(organizationId, organizationName, ownerName);
        args.putSerializable("team", team);
        show(TeamAdminFragment.newInstance(), args);
    }

    public void showTeamSettings(String organizationName, TeamSettings teamSettings) {
        Bundle args = new Bundle();
        args.putSerializable("teamSettings", teamSettings);
        args.putString("organizationName", organizationName);
        show(TeamSettingsFragment.newInstance(), args);
    }

    /**
     * Replaces a listener that has not been called yet; the earlier one is then never told.
     */
    public void setLoadListener(DataReadyListener listener) {
        loadListener = listener;
    }

    /**
     * Loads the user's organizations into the shared list and tells the registered listener,
     * once, how the load ended.
     */
    public void fetchOrganizations() {
        // Raised before the call so screens can tell that a load is running.
        dataLoading = true;
        new FirestoreRepository().getUserOrganizations(new FirestoreRepository.OrganizationCallback() {
            @Override
            public void onSuccess(ArrayList<Organization> result) {
                onOrganizationsLoaded(true);
            }

            @Override
            public void onError(String error) {
                onOrganizationsLoaded(false);
            }
        });
    }

    private void onOrganizationsLoaded(boolean success) {
        dataLoading = false;
        // Copy and clear the field before calling onReady: if onReady registers a new listener and
        // starts another fetch, the new listener survives and is called when that second load
        // ends.
        DataReadyListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onReady(success);
        }
    }

    private void loadRequests() {
        new FirestoreRepository().getRequests(new FirestoreRepository.RequestCallback() {
            @Override
            public void onSuccess(ArrayList<Request> result) {
                // Clear then addAll, so the shared list holds exactly the latest result.
                requests.clear();
                requests.addAll(result);
                // Rebuilds the options menu so it reflects the new request list.
                invalidateOptionsMenu();
            }

            // On error the previous request list stays as it was.
            @Override
            public void onError(String error) {
            }
        });
    }

    public void updateNavHeader() {
        // Header 0 is the one inflated in onCreate.
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.navHeaderName)).setText(currentUser.getDisplayName());
        ((TextView) header.findViewById(R.id.navHeaderEmail)).setText(currentUser.getEmail() != null ? currentUser.getEmail() : currentUser.getPhoneNumber());
        ImageView photo = header.findViewById(R.id.navHeaderImage);
        // Without a photo URL the image view keeps its layout default.
        if (currentUser.getPhotoUrl() != null) {
            Picasso.get().load(currentUser.getPhotoUrl()).transform(new CircleTransformation()).into(photo);
        }
    }

    public void requestLocationPermission() {
        // The answer comes back in onRequestPermissionsResult with request code 101.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted; a denial leaves tracking off
        // and the flag false.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
            startLocationTracking();
        }
    }

    public void startLocationTracking() {
        // Without permission this asks for it and stops; the grant callback calls this method
        // again and then passes this check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        // GPS updates at most about every 10000 ms and only after a move of 10 metres; calling
        // again with the same listener replaces the earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        // Seeds the location and address from the cached GPS fix so callers need not wait for the
        // first update; skipped once any fix is stored.
        if (lastLocation == null) {
            Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (known != null) {
                locationListener.onLocationChanged(known);
            }
        }
    }

    /**
     * Null until a fix arrives; callers must handle that.
     */
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Signs out, forgets the stored user and resets the push token, then returns to the start.
     */
    private void signOut() {
        // Signs out, wipes the stored preferences and empties the shared lists so the next user
        // starts with none of this user's data, then resets the push token.
        FirebaseAuth.getInstance().signOut();
        PreferenceStore.clearPreferences();
        organizations.clear();
        requests.clear();
        startService(new Intent(this, DeleteTokenService.class));
        Intent intent = new Intent(this, InitialActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early for a signed-out user.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
