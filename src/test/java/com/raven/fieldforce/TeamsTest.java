/*
 * Robolectric tests drive the team screens of HomeActivity and then check the toasts and fragments
 * shown and the Firestore documents written. The covered flows are reaching teams from the
 * organizations menu, creating a team with attendance settings, renaming it, placing its settings
 * by name search and by map long press, and rejecting overlapping date ranges. The organization
 * and team fields come from the inherited helpers, which the tests fill first through
 * ownerWithTeam or createOrganization. Geocoder answers are queued before the settings screen
 * opens, and the tests wait for the location field to show them.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.fragments.TeamListFragment;
import com.raven.fieldforce.fragments.TeamSettingsFragment;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.utils.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

public class TeamsTest extends TeamJobTest {

    /**
     * Computed once when the class loads, one past the current calendar year, so every date picked
     * below falls in the following year.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /**
     * Lists the attendanceSettings documents of the current organization whose teamId matches; the
     * list size is the team's count of settings entries.
     */
    private List<DocumentSnapshot> settingsOf(String teamId) {
        return where("attendance/" + organization.organizationId + "/attendanceSettings", "teamId", teamId);
    }

    @Test
    public void ownerTapsOrganizationToSeeItsTeams() {
        ownerWithTeam("North");
        HomeActivity home = launchHome();
        // Opens the organizations list through the navigation menu item, and idle lets the
        // resulting work settle before the first row is clicked.
        home.navigationView.getMenu().performIdentifierAction(R.id.navOrganizations, 0);
        idle();
        row(home, 0).performClick();
        idle();

        assertEquals(TeamListFragment.class, shown(home).getClass());
        assertEquals("North", text(row(home, 0), R.id.teamName));
        assertEquals(organization.organizationName, text(row(home, 0), R.id.organizationName));
    }

    @Test
    public void createTeamWithItsSettings() {
        signUp("Owner");
        organization = createOrganization(unique("Org"));
        GeocoderAnswers.byPosition.add(address("Gulshan Avenue, Dhaka", 23.79, 90.41));
        HomeActivity home = launchHome();
        openTeams(home, 0);
        // The newly created organization has no team yet, so the team list shows its status
        // message.
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusMessage).getVisibility());

        click(home, R.id.addNewButton);
        assertEquals(TeamSettingsFragment.class, shown(home).getClass());
        EditText location = home.findViewById(R.id.locationSearch);
        waitUntil(() -> location.getText().toString().equals("Gulshan Avenue, Dhaka"));
        ((EditText) home.findViewById(R.id.teamName)).setText("North");
        // Validation checks the location before the in-time: an empty location gives a field
        // error, then a missing in-time gives a toast.
        location.setText("");
        click(home, R.id.positiveButton);
        assertEquals(home.getString(R.string.please_insert_location_name_with_minimum_three_characters), location.getError());
        location.setText("Gulshan Avenue, Dhaka");
        click(home, R.id.positiveButton);
        assertEquals(home.getString(R.string.please_select_attendance_in_time), ShadowToast.getTextOfLatestToast());

        pickTime(home, R.id.inTime, 9, 15);
        click(home, R.id.positiveButton);
        assertEquals(home.getString(R.string.team_added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(TeamListFragment.class, shown(home).getClass());
        assertEquals("North", text(row(home, 0), R.id.teamName));

        // Creating a team writes the team document and also adds its id to the organization
        // document's teams array, so both are checked.
        String teamId = where("organizations/" + organization.organizationId + "/teams", "teamName", "North").get(0).getId();
        assertTrue(((List<?>) document("organizations/" + organization.organizationId).get("teams")).contains(teamId));
        DocumentSnapshot settings = settingsOf(teamId).get(0);
        // A picked 9:15 is stored in 12-hour text as "09:15 AM".
        assertEquals("09:15 AM", settings.get("inTime"));
        assertEquals("Gulshan Avenue, Dhaka", settings.get("setLocationName"));
        assertEquals(23.79, ((GeoPoint) settings.get("setGeoLocation")).getLatitude(), 1e-9);
    }

    @Test
    public void renameTeam() {
        ownerWithTeam("North");
        HomeActivity home = launchHome();
        openTeams(home, 0);

        popup(row(home, 0), home.getString(R.string.edit_team_name));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.teamName)).setText("South");
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        assertEquals("South", text(row(home, 0), R.id.teamName));
        assertEquals("South", document("organizations/" + organization.organizationId + "/teams/" + team.teamId).get("teamName"));
    }

    @Test
    public void teamSettingsPlaceByNameAndByMapTap() {
        ownerWithTeam("North");
        // Queued before launch so that opening the team's settings prefills "Gulshan Avenue,
        // Dhaka".
        GeocoderAnswers.byPosition.add(address("Gulshan Avenue, Dhaka", 23.79, 90.41));
        HomeActivity home = launchHome();
        openTeams(home, 0);
        popup(row(home, 0), home.getString(R.string.team_settings));
        EditText location = home.findViewById(R.id.locationSearch);
        waitUntil(() -> location.getText().toString().equals("Gulshan Avenue, Dhaka"));
        // An existing team's name cannot be edited from its settings screen.
        assertFalse(home.findViewById(R.id.teamName).isEnabled());

        // The name search offers both queued addresses, and picking the second sets the location
        // text to it.
        GeocoderAnswers.byName.add(address("Road 11, Banani", 23.794, 90.404));
        GeocoderAnswers.byName.add(address("Road 27, Banani", 23.791, 90.407));
        location.setText("Banani");
        click(home, R.id.searchButton);
        waitUntil(() -> home.findViewById(R.id.searchButton).getVisibility() == View.VISIBLE);
        pick("Road 27, Banani");
        assertEquals("Road 27, Banani", location.getText().toString());

        // A long press on the map centre, where the picked place now is, names it by its address.
        GeocoderAnswers.byPosition.set(0, address("Tejgaon Link Road, Dhaka", 23.76, 90.40));
        // The long press renames the location from the replaced byPosition answer but keeps the
        // picked coordinates, so the saved longitude is Road 27's 90.407, not 90.40.
        shown(home).getView().findViewById(R.id.map).performLongClick();
        waitUntil(() -> location.getText().toString().equals("Tejgaon Link Road, Dhaka"));

        pickDate(home, R.id.fromDate, NEXT_YEAR, 0, 1);
        pickDate(home, R.id.toDate, NEXT_YEAR, 5, 30);
        pickTime(home, R.id.inTime, 9, 0);
        pickTime(home, R.id.outTime, 17, 30);
        click(home, R.id.positiveButton);

        assertEquals(home.getString(R.string.team_added_successfully), ShadowToast.getTextOfLatestToast());
        DocumentSnapshot settings = settingsOf(team.teamId).get(0);
        assertEquals("Tejgaon Link Road, Dhaka", settings.get("setLocationName"));
        assertEquals(90.407, ((GeoPoint) settings.get("setGeoLocation")).getLongitude(), 1e-9);
        // pickDate months are 0-based and DateUtils.buildDate months 1-based, so a pick of month
        // 5, day 30 equals buildDate(NEXT_YEAR, 6, 30), the 30th of June.
        assertEquals(DateUtils.buildDate(NEXT_YEAR, 6, 30), settings.get("setToDate"));
        // A picked 17:30 is stored as "05:30 PM".
        assertEquals("05:30 PM", settings.get("outTime"));
    }

    @Test
    public void aSecondSettingsEntryMustNotOverlapTheFirst() {
        ownerWithTeam("North");
        TeamSettings first = new TeamSettings();
        first.organizationId = organization.organizationId;
        first.teamId = team.teamId;
        first.teamName = team.teamName;
        first.inTime = "09:00 AM";
        first.setLocationName = "Gulshan Avenue, Dhaka";
        first.setGeoLocation = new GeoPoint(23.79, 90.41);
        // With buildDate's 1-based months this first entry covers March 1 to March 31 of
        // NEXT_YEAR.
        first.setFromDate = DateUtils.buildDate(NEXT_YEAR, 3, 1);
        first.setToDate = DateUtils.buildDate(NEXT_YEAR, 3, 31);
        // Saved straight through the repository with no callback; idle lets the write finish
        // before the screen reads it.
        new FirestoreRepository().saveTeamSettings(first, null);
        idle();
        GeocoderAnswers.byPosition.add(address("Gulshan Avenue, Dhaka", 23.79, 90.41));
        HomeActivity home = launchHome();
        openTeams(home, 0);

        // Picker months are 0-based, so this is April 1 to 30, which only touches March and is
        // accepted; the next call, January 1 to February 28, is accepted too, leaving three
        // entries.
        addSettings(home, 3, 1, 3, 30);
        assertEquals(home.getString(R.string.team_added_successfully), ShadowToast.getTextOfLatestToast());
        addSettings(home, 0, 1, 1, 28);
        assertEquals(home.getString(R.string.team_added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(3, settingsOf(team.teamId).size());

        // March 15 to April 15 overlaps both the March and April entries, so a dialog shows the
        // message and the count stays at three.
        addSettings(home, 2, 15, 3, 15);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.please_select_valid_date_range_which_was_not_declared_before), message.getText().toString());
        assertEquals(3, settingsOf(team.teamId).size());
    }

    /** Team popup, settings, "Add new Settings" in the chooser, a date range (months 0-11), save. */
    private void addSettings(HomeActivity home, int fromMonth, int fromDay, int toMonth, int toDay) {
        popup(row(home, 0), home.getString(R.string.team_settings));
        // The chooser offers "Add new Settings" as an entry, and it is picked here to start a new
        // settings entry.
        pick("Add new Settings");
        EditText location = home.findViewById(R.id.locationSearch);
        // The location is prefilled from the byPosition answer queued before launch.
        waitUntil(() -> location.getText().toString().equals("Gulshan Avenue, Dhaka"));
        pickDate(home, R.id.fromDate, NEXT_YEAR, fromMonth, fromDay);
        pickDate(home, R.id.toDate, NEXT_YEAR, toMonth, toDay);
        // An in-time is required for saving, as createTeamWithItsSettings shows, while outTime may
        // stay empty.
        pickTime(home, R.id.inTime, 9, 0);
        click(home, R.id.positiveButton);
    }
}
