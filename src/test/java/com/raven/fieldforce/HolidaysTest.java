/*
 * Exercises the weekly and yearly holiday screens of HomeActivity under Robolectric. Each test
 * signs accounts up and builds organizations and memberships with helpers imported from
 * OrganizationsTest. It then drives the drawer, spinners, check boxes and dialogs, and reads
 * Firestore directly to see what the screens stored. Weekly holidays are read back as the keys of
 * the organization's weeklyHolidays document, and yearly ones as the documents of the YEAR
 * collection under its yearlyHolidays document. Any step that starts asynchronous work is followed
 * by idle() before anything is checked.
 */
package com.raven.fieldforce;

import static com.raven.fieldforce.OrganizationsTest.choose;
import static com.raven.fieldforce.OrganizationsTest.createTeam;
import static com.raven.fieldforce.OrganizationsTest.document;
import static com.raven.fieldforce.OrganizationsTest.join;
import static com.raven.fieldforce.OrganizationsTest.open;
import static com.raven.fieldforce.OrganizationsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.fragments.YearlyHolidayFragment;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.models.YearlyHoliday;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HolidaysTest extends AppTest {

    /**
     * Taken once, when the class is initialized. It is both the collection name yearly holidays
     * are stored under and the year of the dates the tests build, so the yearly screen is expected
     * to open on this year.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    @Test
    public void setWeeklyHolidays() {
        signUp("Omar");
        // Omar owns this organization, and its weekly holiday is written straight through the
        // repository with Sunday set; Mina joins it below only as a member of the Sales team.
        Organization omars = createOrganization(unique("Omar Co "));
        new FirestoreRepository().saveWeeklyHoliday(omars.organizationId,
                new HashMap<String, Object>(Collections.singletonMap("Sunday", true)), null);
        User mina = join("Mina", omars, createTeam(omars, "Sales"));
        switchTo(mina.userEmail);
        // Mina owns this second organization, so the screen holds one organization whose days she
        // may change and one whose days she may not.
        Organization minas = createOrganization(unique("Mina Co "));

        HomeActivity home = launchHome();
        open(home, R.id.navWeeklyHoliday);
        selectOrganization(home, minas);
        checkBox(home, "Friday").performClick();
        selectOrganization(home, omars);
        // Switching away from Mina's organization stored the day she ticked there, so its document
        // now holds exactly Friday; both sides are sets, so order does not matter.
        assertEquals(days("Friday"), days(minas));
        assertTrue(checkBox(home, "Sunday").isChecked());
        assertFalse(checkBox(home, "Friday").isChecked());
        checkBox(home, "Friday").performClick();
        selectOrganization(home, minas);
        // a plain member's change is not saved
        assertEquals(days("Sunday"), days(omars));
        // Saturday joins the Friday already stored; this time the change is stored by leaving the
        // screen for Home rather than by switching the organization.
        checkBox(home, "Saturday").performClick();
        open(home, R.id.navHome);
        assertEquals(days("Friday", "Saturday"), days(minas));
    }

    @Test
    public void addAndEditYearlyHoliday() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        User mina = join("Mina", org, createTeam(org, "Sales"));
        HomeActivity home = launchHome();
        open(home, R.id.navYearlyHoliday);
        // The floating button opens the add dialog; tapping save while the name is empty must keep
        // the dialog and put an error on the name field.
        click(home, R.id.addNewFAB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.holidayName);
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(home.getString(R.string.please_insert_a_valid_holiday_name), name.getError().toString());
        name.setText("Victory Day");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(Integer.parseInt(YEAR), Calendar.DECEMBER, 16);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();

        // The organization has no other holiday this year, so the first document of the YEAR
        // collection is the one just added.
        DocumentSnapshot stored = holidays(org).getDocuments().get(0);
        YearlyHoliday holiday = stored.toObject(YearlyHoliday.class);
        assertEquals("Victory Day", holiday.holidayName);
        // the day at 00:00:00.000, as the summaries build the days they match it against
        assertEquals(new GregorianCalendar(Integer.parseInt(YEAR), Calendar.DECEMBER, 16).getTime(), holiday.holidayDate);
        // Edit from the row menu reopens the dialog; only the name changes, and the new name is
        // read back from the first document of the collection.
        row(home, "Victory Day").findViewById(R.id.menu).performClick();
        choose("Edit");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.holidayName)).setText("Victory Day (bank)");
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals("Victory Day (bank)", holidays(org).getDocuments().get(0).getString("holidayName"));
        // row throws when no row shows the text, so this line asserts that the list now shows the
        // new name.
        row(home, "Victory Day (bank)");

        // Mina is only a member of this organization, so the same button answers with the
        // no-permission toast instead of a dialog.
        switchTo(mina.userEmail);
        home = launchHome();
        open(home, R.id.navYearlyHoliday);
        click(home, R.id.addNewFAB);
        assertEquals(home.getString(R.string.you_have_no_permission_to_add_or_update_holiday), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeYearlyHoliday() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        saveSpringDay(org);
        HomeActivity home = launchHome();
        open(home, R.id.navYearlyHoliday);
        row(home, "Spring Day").findViewById(R.id.menu).performClick();
        choose("Remove");

        // Removing the only holiday leaves the YEAR collection empty and replaces the list with
        // the no-data message.
        assertTrue(holidays(org).isEmpty());
        assertEquals(home.getString(R.string.no_data_found), OrganizationsTest.text(home, R.id.message));
    }

    @Test
    public void yearlyHolidaysOpenWithoutAnOrganization() {
        signUp("Rahim");
        HomeActivity home = launchHome();
        open(home, R.id.navYearlyHoliday);
        ((Spinner) home.findViewById(R.id.yearSp)).setSelection(8);
        idle();
        click(home, R.id.addNewFAB);
        assertEquals(YearlyHolidayFragment.class, shown(home).getClass());
    }

    @Test
    public void weeklyHolidaysRefreshAndComeBack() throws Exception {
        signUp("Omar");
        HomeActivity home = launchHome();
        open(home, R.id.navWeeklyHoliday);
        // no organization yet: the pull stops at once
        assertFalse(pull(home).isRefreshing());

        Organization org = createOrganization(unique("Omar Co "));
        new FirestoreRepository().saveWeeklyHoliday(org.organizationId,
                new HashMap<String, Object>(Collections.singletonMap("Sunday", true)), null);
        // A fresh HomeActivity is launched now that the organization exists; its weekly screen
        // must load Sunday and end the refresh.
        home = launchHome();
        open(home, R.id.navWeeklyHoliday);
        assertFalse(pull(home).isRefreshing());
        assertTrue(checkBox(home, "Sunday").isChecked());
        // back from another screen, the list is shown again
        open(home, R.id.navYearlyHoliday);
        home.onBackPressed();
        idle();
        assertTrue(checkBox(home, "Sunday").isChecked());
    }

    @Test
    public void weeklyHolidaysStillLoadingAreNotOverwritten() {
        signUp("Omar");
        Organization first = createOrganization(unique("Omar Co "));
        Organization second = createOrganization(unique("Omar Two "));
        new FirestoreRepository().saveWeeklyHoliday(second.organizationId,
                new HashMap<String, Object>(Collections.singletonMap("Sunday", true)), null);
        // Built through a controller rather than launchHome, so the test can pause the activity
        // itself at a moment it chooses.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = controller.get();
        open(home, R.id.navWeeklyHoliday);
        selectOrganization(home, first);
        // This is the dialog shown last while the first organization loads; once the spinner moves
        // to the second organization, the loop below waits for it to show again.
        Dialog progress = ShadowDialog.getLatestDialog();
        ((Spinner) home.findViewById(R.id.organizationSp)).setSelection(HomeActivity.organizations.indexOf(
                findOrganization(second.organizationId)));
        // the user leaves the app while the second organization's holidays load
        while (!progress.isShowing()) {
            // Tasks run one at a time instead of through idle(), so the loop stops as soon as the
            // second load is under way and the pause falls before its result arrives.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Pausing while that load is outstanding must not write the screen's boxes over the Sunday
        // stored for the second organization.
        controller.pause();
        idle();
        assertEquals(days("Sunday"), days(second));
    }

    @Test
    public void yearlyHolidayDialogKeepsToTheShownYear() {
        signUp("Omar");
        Organization org = createOrganization(unique("Omar Co "));
        saveSpringDay(org);
        HomeActivity home = launchHome();
        open(home, R.id.navYearlyHoliday);
        click(home, R.id.addNewFAB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.holidayName)).setText("New Year");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(Integer.parseInt(YEAR) + 1, Calendar.JANUARY, 1);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        row(home, "Spring Day").findViewById(R.id.menu).performClick();
        choose("Remove");

        // the list's year is the one its holidays are saved under and removed from
        assertEquals(1, holidays(org).size());
        assertEquals("New Year", holidays(org).getDocuments().get(0).getString("holidayName"));
    }

    /** This year's 14 April holiday, "Spring Day", as the Yearly holiday screen stores it. */
    private static void saveSpringDay(Organization org) {
        // Written with YEAR as its year key and no callback, into the same collection that
        // holidays() reads; the date is midnight of that day.
        YearlyHoliday holiday = new YearlyHoliday();
        holiday.holidayName = "Spring Day";
        holiday.holidayDate = new GregorianCalendar(Integer.parseInt(YEAR), Calendar.APRIL, 14).getTime();
        holiday.organizationId = org.organizationId;
        new FirestoreRepository().saveYearlyHoliday(holiday, YEAR, null);
    }

    /**
     * Moves the screen's organization spinner, then idles before returning. The position is that
     * of HomeActivity.organizations' own entry, found by id, so the Organization passed in need
     * not be the same object.
     */
    private static void selectOrganization(HomeActivity home, Organization org) {
        ((Spinner) home.findViewById(R.id.organizationSp)).setSelection(HomeActivity.organizations.indexOf(
                findOrganization(org.organizationId)));
        idle();
    }

    /**
     * Pulls the list down: the indicator shows and the widget calls its listener, as it does at
     * the end of its pull animation (which Robolectric does not run).
     */
    private static SwipeRefreshLayout pull(HomeActivity home) throws Exception {
        SwipeRefreshLayout layout = home.findViewById(R.id.swipeToRefresh);
        // The widget keeps its listener in the private field mListener, which is read here by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so a false isRefreshing afterwards shows that the listener
        // stopped it.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
        return layout;
    }

    /**
     * Returns the entry of HomeActivity.organizations with the given id; a missing id fails the
     * test with an AssertionError naming it.
     */
    private static Organization findOrganization(String id) {
        for (Organization org : HomeActivity.organizations) {
            if (org.organizationId.equals(id)) {
                return org;
            }
        }
        throw new AssertionError("no organization " + id);
    }

    /**
     * An order-free set of day names, to compare with the keys of a weekly holiday document.
     */
    private static Set<String> days(String... days) {
        return new HashSet<>(Arrays.asList(days));
    }

    /**
     * The tests take these keys to be exactly the ticked days, so any stored key for an unticked
     * day would fail their comparisons.
     */
    private static Set<String> days(Organization org) {
        return document("weeklyHolidays", org.organizationId).getData().keySet();
    }

    /**
     * The weekly screen's rows are the check boxes themselves, found by their day label.
     */
    private static CheckBox checkBox(HomeActivity home, String day) {
        return (CheckBox) row(home, day);
    }

    /**
     * The yearly holidays stored for the organization under YEAR, one document each; the task's
     * result is read at once.
     */
    private static QuerySnapshot holidays(Organization org) {
        return FirebaseFirestore.getInstance().collection("yearlyHolidays").document(org.organizationId)
                .collection(YEAR).get().getResult();
    }
}
