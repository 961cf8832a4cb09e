/*
 * Runs the home screen and the attendance flow under Robolectric, with a geocoder shadow that
 * answers every Geocoder from one shared address list. Tests sign up, create an organization and
 * team settings through FirestoreRepository, grant fine location with GPS on and launch
 * HomeActivity. They then feed a GPS fix through giveFix, which waits until HomeActivity shows the
 * geocoded address. Records are read back from the month's attendanceTimes collection, filtered to
 * active ones and ordered by serverTime, and checked for status, distance, place name and the in
 * and out text on screen. The shared address list must be set before each fix, because every
 * Geocoder reads it.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.utils.DateUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The home screen, checking in and out with a location fix, and re-submitting a far
 * check-in. The team's set place is at SET_LAT, SET_LNG; 0.00027° of latitude is about 30 m.
 */
@Config(shadows = AttendanceTest.ShadowDeviceGeocoder.class)
public class AttendanceTest extends AppTest {

    /**
     * The device's geocoder, answering every Geocoder with the same address (Robolectric's own
     * ShadowGeocoder keeps its answer per instance, and GeocodeTask makes its own Geocoder).
     */
    @Implements(Geocoder.class)
    public static class ShadowDeviceGeocoder {
        /**
         * Static, so giveFix can set it before any Geocoder exists; it starts empty, so a lookup
         * before the first fix finds no address.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * The coordinates and maxResults are ignored, and every query gets the same list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Every team setting in these tests uses this place, and every fix differs from it only in
     * latitude, so each distance depends on the latitude step alone.
     */
    private static final double SET_LAT = 23.7800;
    private static final double SET_LNG = 90.4000;

    @Test
    public void homeScreenShowsRolePlaceTimesStatusAndMap() {
        String uid = signUp("Rahim");
        Organization own = createOrganization(unique("Acme"));
        createTeamWithSettings(own);
        // Each role also holds the ones below it, so the text shows the first in the order.
        String[] roles = {"superAdmins", "admins", "teamAdmins"};
        // roleTexts has one entry more than roles, and pass i takes roles from i to the end: i=0
        // gives all three lists, shown as super admin; i=2 gives only teamAdmins; i=3 gives an
        // empty range, a plain member.
        int[] roleTexts = {R.string.you_are_super_admin, R.string.you_are_admin, R.string.you_are_team_admin, R.string.you_are_member};
        HashMap<String, Integer> roleOf = new HashMap<>();
        // The organization the user created is the owned one.
        roleOf.put(own.organizationName, R.string.you_are_owner);
        for (int i = 0; i < roleTexts.length; i++) {
            String name = unique("Org");
            roleOf.put(name, roleTexts[i]);
            putOrganizationOfAnother(name, uid, Arrays.copyOfRange(roles, i, roles.length));
        }
        grantLocation();
        HomeActivity home = launchHome();
        // 0.01° north of the set place is about 1.1 km, far enough for the camera check to show
        // both points.
        giveFix(home, SET_LAT + 0.01, SET_LNG, "Gulshan 1");

        assertEquals(View.VISIBLE, home.findViewById(R.id.organizationSpLay).getVisibility());
        Spinner spinner = home.findViewById(R.id.organizationSp);
        // Five entries: the owned organization and the four added by the loop.
        assertEquals(5, spinner.getCount());
        // From the last item back, so that every selection is a change (the first is selected at start).
        for (int i = spinner.getCount() - 1; i >= 0; i--) {
            spinner.setSelection(i);
            idle();
            String name = ((Organization) spinner.getItemAtPosition(i)).organizationName;
            assertEquals(home.getString(R.string.home_welcome_message, "Rahim") + "\n" + home.getString(roleOf.get(name), name),
                    text(home, R.id.userRole));
            assertEquals("Absent", text(home, R.id.reportedTime));
            // Only the owned organization has a team, so the others show the not-found text and
            // skip the place, time and map checks.
            if (!name.equals(own.organizationName)) {
                assertEquals(home.getString(R.string.team_or_team_attendance_settings_not_found), text(home, R.id.reportingLocation));
                continue;
            }
            assertEquals("Head office", text(home, R.id.reportingLocation));
            assertEquals("In : 09:00 AM\nOut : 05:00 PM", text(home, R.id.reportingTime));
            // The camera is fitted to the user's position and the team's set place.
            LatLng target = map(home).getCameraPosition().target;
            // The target is the midpoint of the two points: SET_LAT + 0.005 in latitude and the
            // shared longitude.
            assertEquals(SET_LAT + 0.005, target.latitude, 1e-6);
            assertEquals(SET_LNG, target.longitude, 1e-6);
        }
    }

    @Test
    public void homeUsesTheNewestTeamSettingsThatCoverToday() {
        signUp("Rina");
        Organization organization = createOrganization(unique("Acme"));
        // The first save has no teamId, so it makes the team, and its id is reused so that the
        // later settings belong to the same team.
        String teamId = saveSettings(organization, null, "Undated office", null, null).teamId;
        // Of the four, only Undated and New cover today, because Ended stopped yesterday and Next
        // starts tomorrow; New, the newer of the two, is the one shown.
        saveSettings(organization, teamId, "New office", daysFromNow(-5), null);
        saveSettings(organization, teamId, "Ended office", daysFromNow(-2), daysFromNow(-1));
        saveSettings(organization, teamId, "Next office", daysFromNow(1), null);
        HomeActivity home = launchHome();

        // With a single organization the selector's layout is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.organizationSpLay).getVisibility());
        assertEquals("New office", text(home, R.id.reportingLocation));

        // One that ends today, stored at midnight as the date picker stores it, still covers today.
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added before the month goes to buildDate.
        saveSettings(organization, teamId, "Today's office", daysFromNow(-1),
                DateUtils.buildDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)));
        home = launchHome();
        assertEquals("Today's office", text(home, R.id.reportingLocation));
    }

    @Test
    public void checkInThenCheckOutStoresDistanceAndBand() {
        signUp("Karim");
        Organization organization = createOrganization(unique("Acme"));
        createTeamWithSettings(organization);
        grantLocation();
        HomeActivity home = launchHome();

        // 0.00027° north is about 30 m, which is stored as Perfect with a distance of 30 ± 1.
        giveFix(home, SET_LAT + 0.00027, SET_LNG, "Head office gate");
        click(home, R.id.reqAttendance);
        assertEquals(home.getString(R.string.your_attendance_submitted_successfully), ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> records = records(organization);
        assertEquals(1, records.size());
        DocumentSnapshot in = records.get(0);
        assertEquals("Perfect", in.getString("locationStatus"));
        assertEquals(30, ((Number) in.get("locationDistance")).doubleValue(), 1);
        assertEquals("Head office gate", in.getString("attendanceLocationName"));
        // The in-time is kept to show that the check-out later leaves it unchanged on screen.
        String inTime = time(in);
        assertEquals("In : " + inTime + "\nOut : Pending", text(home, R.id.reportedTime));

        // 0.00063° is about 70 m, which comes out as Near; a second press on the same day is
        // stored as a second record, the out-time.
        giveFix(home, SET_LAT + 0.00063, SET_LNG, "Road 11");
        click(home, R.id.reqAttendance);
        records = records(organization);
        assertEquals(2, records.size());
        DocumentSnapshot out = records.get(1);
        assertEquals("Near", out.getString("locationStatus"));
        assertEquals(70, ((Number) out.get("locationDistance")).doubleValue(), 1);
        assertEquals("In : " + inTime + "\nOut : " + time(out), text(home, R.id.reportedTime));
        // The reported location keeps the check-in's place, not the check-out's Road 11.
        assertEquals("Head office gate", text(home, R.id.reportedLocation));
    }

    @Test
    public void farCheckInIsUpdatedOrFollowedByAnOutTime() {
        signUp("Salma");
        Organization organization = createOrganization(unique("Acme"));
        createTeamWithSettings(organization);
        grantLocation();
        HomeActivity home = launchHome();
        // 0.0045° is about 500 m, which is stored as Not Okay.
        giveFix(home, SET_LAT + 0.0045, SET_LNG, "Banani");
        click(home, R.id.reqAttendance);
        String farId = records(organization).get(0).getId();
        assertEquals("Not Okay", records(organization).get(0).getString("locationStatus"));

        // Still far: the new in-time replaces the day's record, whose copy stays inactive.
        giveFix(home, SET_LAT + 0.0072, SET_LNG, "Mohakhali");
        click(home, R.id.reqAttendance);
        // dialogButton also checks the label, so the positive button must read update_in_time.
        dialogButton(home, DialogInterface.BUTTON_POSITIVE, R.string.update_in_time).performClick();
        idle();
        assertEquals(home.getString(R.string.your_attendance_submitted_successfully), ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> records = records(organization);
        // Still one active record: the new in-time took the old one's place.
        assertEquals(1, records.size());
        assertEquals("Mohakhali", records.get(0).getString("attendanceLocationName"));
        assertEquals(800, ((Number) records.get(0).get("locationDistance")).doubleValue(), 5);
        // The old record is looked up directly by farId, because records filters out inactive
        // documents.
        assertEquals(false, FirebaseFirestore.getInstance().collection(timePath(organization)).document(farId).get().getResult().get("isActive"));

        // Pressing again with the same far fix offers the choice again; the negative button saves
        // an out-time instead, giving two active records.
        click(home, R.id.reqAttendance);
        dialogButton(home, DialogInterface.BUTTON_NEGATIVE, R.string.submit_as_out_time).performClick();
        idle();
        records = records(organization);
        assertEquals(2, records.size());
        assertEquals("In : " + time(records.get(0)) + "\nOut : " + time(records.get(1)), text(home, R.id.reportedTime));
    }

    @Test
    public void attendanceNeedsNetworkLocationFixAndTeamSettings() {
        signUp("Nadia");
        createOrganization(unique("Acme"));
        grantLocation();
        HomeActivity home = launchHome();

        // No fix has arrived yet, so the first press shows the GPS message even though the
        // provider is enabled.
        click(home, R.id.reqAttendance);
        assertEquals(home.getString(R.string.gps_location_disabled_please_enable_gps), alertMessage());

        giveFix(home, SET_LAT, SET_LNG, "Head office");
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The network info is saved and cleared so that the press sees no connection; it is
        // restored for the next step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(home, R.id.reqAttendance);
        assertEquals(home.getString(R.string.network_connection_lost_please_check_internet_connection), alertMessage());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(home, R.id.reqAttendance);
        // With a fix and a network but no team settings, the press stops at the missing settings.
        assertEquals(home.getString(R.string.please_create_team_with_location_and_time_settings), alertMessage());

        // The lookup of today's record fails (the session has ended): the progress goes and the
        // reason is shown.
        FirebaseAuth.getInstance().signOut();
        click(home, R.id.reqAttendance);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There has a problem with user integration"));
    }

    private static void createTeamWithSettings(Organization organization) {
        saveSettings(organization, null, "Head office", null, null);
    }

    /**
     * Settings with the team's place and times, saved as TeamListFragment does (a new team when
     * teamId is null), then the user's record re-read as at sign-in.
     */
    private static TeamSettings saveSettings(Organization organization, String teamId, String place, Date from, Date to) {
        TeamSettings settings = new TeamSettings();
        settings.organizationId = organization.organizationId;
        settings.teamId = teamId;
        settings.teamName = "Sales";
        settings.inTime = "09:00 AM";
        settings.outTime = "05:00 PM";
        settings.setLocationName = place;
        settings.setGeoLocation = new GeoPoint(SET_LAT, SET_LNG);
        settings.setFromDate = from;
        settings.setToDate = to;
        // Callers read teamId from the returned object after this save, so a new team's id must
        // end up in settings.
        new FirestoreRepository().saveTeamSettings(settings, null);
        idle();
        new FirestoreRepository().getUserInfo(null);
        idle();
        return settings;
    }

    private static Date daysFromNow(int days) {
        // The long literal keeps the product in long range; -5 gives five days back at the same
        // clock time.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    /** An organization of another owner in which the user is a member with the given role lists. */
    private static void putOrganizationOfAnother(String name, String uid, String... roles) {
        // Random ids for the organization and its owner make the user a member who is never the
        // owner.
        String id = unique("org");
        HashMap<String, Object> data = new HashMap<>();
        data.put("organizationId", id);
        data.put("organizationName", name);
        data.put("ownerId", unique("owner"));
        data.put("ownerName", "Jamal");
        data.put("isActive", true);
        data.put("members", Collections.singletonList(uid));
        // Each role name given becomes a field listing the user's uid; with no roles the user
        // appears only in members.
        for (String role : roles) {
            data.put(role, Collections.singletonList(uid));
        }
        // The write is not waited on here, and launchHome's idles come before the list is checked.
        FirebaseFirestore.getInstance().collection("organizations").document(id).set(data);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix needs both the fine-location permission and an enabled GPS provider, and both are
        // set on the application.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The GPS fix, and the Geocoder's address for it; waits for HomeActivity's GeocodeTask. */
    private static void giveFix(HomeActivity home, double latitude, double longitude, String addressLine) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, addressLine);
        // The address is set before the fix is sent, because the geocoding started by the fix
        // reads this static list.
        ShadowDeviceGeocoder.addresses = Collections.singletonList(address);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // HomeActivity asks for a fix at most every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The elapsed-realtime stamp is taken after the 11 s idle, so the fix reads as current
        // rather than 11 s old.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Up to 100 rounds of idle plus a 20 ms real sleep give the geocoding task time to finish,
        // and the loop stops as soon as the address shows.
        for (int i = 0; i < 100 && !addressLine.equals(home.getCurrentAddress()); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // If the address never showed, this fails with both values in the message.
        assertEquals(addressLine, home.getCurrentAddress());
    }

    private static String timePath(Organization organization) {
        // The path is keyed by organization and by the current month from getYearMonthKey, so
        // records from another month are not seen.
        return "attendance/" + organization.organizationId + "/attendanceTimes/" + DateUtils.getYearMonthKey() + "/time";
    }

    /** The month's active records of the organization, oldest first. */
    private static List<DocumentSnapshot> records(Organization organization) {
        // getResult is taken at once, so the writes must already have landed; ordering by
        // serverTime puts the in-record before the out-record.
        return FirebaseFirestore.getInstance().collection(timePath(organization))
                .whereEqualTo("isActive", true).orderBy("serverTime").get().getResult().getDocuments();
    }

    private static GoogleMap map(HomeActivity home) {
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // A one-element array lets the anonymous callback hand the map out; map[0] stays null if
        // the callback has not run by the end of the idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    private static Button dialogButton(HomeActivity home, int which, int label) {
        // The latest dialog must be an AlertDialog, or the cast throws.
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertEquals(home.getString(label), button.getText().toString());
        return button;
    }

    private static String time(DocumentSnapshot record) {
        // The assertions compare this text with the reported-time line, so format10 must give the
        // same text as the screen.
        return DateUtils.formatDate((Date) record.get("serverTime"), "format10");
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the platform id of an alert dialog's message text view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
