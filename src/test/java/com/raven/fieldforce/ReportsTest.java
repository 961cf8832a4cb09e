package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.models.YearlyHoliday;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The four reports of the drawer, on an organization whose team "Field" has two members who
 * accepted their invitations: Asha, who reports on some days, and Babul, who never does. The
 * organization's weekly holiday is Saturday, as the weekly holiday screen stores it.
 */
public class ReportsTest extends AppTest {

    private final FirestoreRepository repository = new FirestoreRepository();
    private Organization organization;
    private Team team;
    private String ownerEmail, ashaEmail, ashaId, babulId;

    @Test
    public void groupAttendanceShowsOneDayPerTeam() {
        setUpTeam();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        attend(ashaId, "Asha", at(yesterday, 8, 30), 20);
        attend(babulId, "Babul", at(yesterday, 10, 0), 20);
        // Today's record goes through the app's own writer, stamped by the server now.
        repository.submitAttendance(record(ashaId, "Asha", 20), organization.organizationId, team.teamId, null);
        // Tomorrow's holiday, stored at midnight, is not today's.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        saveHoliday(tomorrow);
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navDashboard, 0);
        idle();

        boolean saturday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
        assertEquals(saturday ? View.VISIBLE : View.GONE, home.findViewById(R.id.holidayStatus).getVisibility());
        View card = row(home, 0);
        assertEquals("Field", text(card, R.id.teamName));
        assertTrue(member(card, "Asha").endsWith("Pending"));
        assertEquals("Absent", member(card, "Babul"));

        // Two quick taps: answers of the first, still in flight, do not count for the second.
        home.findViewById(R.id.datePrevious).performClick();
        click(home, R.id.dateNext);
        assertEquals(2, ((ViewGroup) row(home, 0).findViewById(R.id.attendanceLay)).getChildCount());
        // On return from another screen the list is shown again.
        awayAndBack(home);
        assertEquals("Absent", member(row(home, 0), "Babul"));

        click(home, R.id.datePrevious);
        card = row(home, 0);
        assertEquals("08:30 AM (P)\nPending", member(card, "Asha"));
        assertEquals("10:00 AM (L)\nPending", member(card, "Babul"));

        // The date picker brings back today; the day after today is refused.
        click(home, R.id.dateRange);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Absent", member(row(home, 0), "Babul"));
        click(home, R.id.dateNext);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.future_date), text(alert.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void attendanceReportListsMyMonthWithHolidays() {
        setUpTeam();
        Calendar[] days = lastMonthWorkingDays();
        attend(ashaId, "Asha", at(days[0], 8, 30), 20);
        attend(ashaId, "Asha", at(days[1], 10, 0), 20);
        saveHoliday(days[3]);
        signIn(ashaEmail);
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navAttendanceReport, 0);
        idle();
        click(home, R.id.datePrevious);

        assertEquals(DateUtils.formatDate(days[0].getTime(), "format3"), text(home.findViewById(R.id.dateRange)));
        RecyclerView list = home.findViewById(R.id.recyclerView);
        assertEquals(days[0].getActualMaximum(Calendar.DATE), list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(home, i);
            Calendar day = (Calendar) days[0].clone();
            day.set(Calendar.DATE, i + 1);
            String expected = "Absent";
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || i + 1 == days[3].get(Calendar.DATE)) {
                expected = "H";
            } else if (i + 1 == days[0].get(Calendar.DATE)) {
                expected = "08:30 AM (P)\nPending";
            } else if (i + 1 == days[1].get(Calendar.DATE)) {
                expected = "10:00 AM (L)\nPending";
            }
            assertEquals(DateUtils.formatDate(day.getTime(), "format12"), text(row, R.id.title));
            assertEquals(expected, text(row, R.id.reportedTime));
        }

        // Two quick taps: the rows are drawn once, from the answers of the second alone.
        final ArrayList<String> drawn = new ArrayList<>();
        final int first = days[0].get(Calendar.DATE) - 1;
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                drawn.add(text(row(home, first), R.id.reportedTime));
            }
        };
        list.getAdapter().registerAdapterDataObserver(observer);
        home.findViewById(R.id.dateNext).performClick();
        click(home, R.id.datePrevious);
        list.getAdapter().unregisterAdapterDataObserver(observer);
        assertEquals(Collections.singletonList("08:30 AM (P)\nPending"), drawn);
        // On return from another screen the list is shown again.
        awayAndBack(home);
        assertEquals("08:30 AM (P)\nPending", text(row(home, first), R.id.reportedTime));
    }

    @Test
    public void attendanceReportMarksHolidaysToTheEndOfMarch() {
        signUp("Owner");
        organization = createOrganization(unique("Acme"));
        // The latest March before this month, a month after the shorter February.
        Calendar march = Calendar.getInstance();
        int back = 0;
        do {
            march.add(Calendar.MONTH, -1);
            back++;
        } while (march.get(Calendar.MONTH) != Calendar.MARCH);
        for (int date : new int[] {30, 31}) {
            march.set(Calendar.DATE, date);
            saveHoliday(march);
        }
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navAttendanceReport, 0);
        idle();
        for (int i = 0; i < back; i++) {
            click(home, R.id.datePrevious);
        }

        assertEquals(DateUtils.formatDate(march.getTime(), "format3"), text(home.findViewById(R.id.dateRange)));
        assertEquals("H", text(row(home, 29), R.id.reportedTime));
        assertEquals("H", text(row(home, 30), R.id.reportedTime));
    }

    @Test
    public void summaryCountsPresentAbsentLateAndOthers() {
        setUpTeam();
        Calendar[] days = lastMonthWorkingDays();
        attend(ashaId, "Asha", at(days[0], 8, 30), 20);
        attend(ashaId, "Asha", at(days[1], 10, 0), 20);
        HomeActivity home = launchHome();
        addHolidayOnScreen(home, days[3]);
        home.navigationView.getMenu().performIdentifierAction(R.id.navSummary, 0);
        idle();
        click(home, R.id.datePrevious);

        int total = days[0].getActualMaximum(Calendar.DATE);
        int others = saturdays(days[0]) + 1;
        View card = row(home, 0);
        assertEquals("Field", text(card, R.id.teamName));
        // name, total, present, absent, late, others
        assertEquals("Asha " + total + " 2 " + (total - others - 2) + " 1 " + others, summary(card, "Asha"));
        assertEquals("Babul " + total + " 0 " + (total - others) + " 0 " + others, summary(card, "Babul"));

        // Two quick refreshes: answers of the first, still in flight, do not count for the second.
        home.findViewById(R.id.dateRange).performClick();
        click(home, R.id.dateRange);
        String babul = "Babul " + total + " 0 " + (total - others) + " 0 " + others;
        assertEquals(babul, summary(row(home, 0), "Babul"));
        // On return from another screen the list is shown again.
        awayAndBack(home);
        assertEquals(babul, summary(row(home, 0), "Babul"));
    }

    @Test
    public void locationSummaryCountsDistanceBands() {
        setUpTeam();
        Calendar[] days = lastMonthWorkingDays();
        attend(ashaId, "Asha", at(days[0], 8, 30), 20);
        attend(ashaId, "Asha", at(days[1], 8, 30), 90);
        attend(ashaId, "Asha", at(days[2], 8, 30), 500);
        HomeActivity home = launchHome();
        addHolidayOnScreen(home, days[3]);
        home.navigationView.getMenu().performIdentifierAction(R.id.navLocationSummary, 0);
        idle();
        click(home, R.id.datePrevious);

        int working = days[0].getActualMaximum(Calendar.DATE) - saturdays(days[0]) - 1;
        View card = row(home, 0);
        // name, total, present, perfect, okay, not okay: Babul, who never reported, has no days.
        assertEquals("Asha " + working + " 3 1 1 1", summary(card, "Asha"));
        assertEquals("Babul " + working + " 0 0 0 0", summary(card, "Babul"));

        // Two quick refreshes: answers of the first, still in flight, do not count for the second.
        home.findViewById(R.id.dateRange).performClick();
        click(home, R.id.dateRange);
        assertEquals("Babul " + working + " 0 0 0 0", summary(row(home, 0), "Babul"));
        // On return from another screen the list is shown again.
        awayAndBack(home);
        assertEquals("Babul " + working + " 0 0 0 0", summary(row(home, 0), "Babul"));
    }

    @Test
    public void reportsWithNothingToAdministerLoadNothing() {
        // A plain member: the reports hide the organization choice, and their date arrows load
        // nothing.
        putOrganization(signUp("Chitra"));
        HomeActivity home = launchHome();
        for (int report : new int[] {R.id.navDashboard, R.id.navSummary, R.id.navLocationSummary}) {
            home.navigationView.getMenu().performIdentifierAction(report, 0);
            idle();
            assertEquals(View.GONE, home.findViewById(R.id.organizationSpLay).getVisibility());
            click(home, R.id.datePrevious);
        }

        // A team admin in none of the organization's teams: no progress stays, the list is empty.
        signOut();
        putOrganization(signUp("Dipu"), "teamAdmins");
        home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navDashboard, 0);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.no_data_found), text(home.findViewById(R.id.statusMessage)));
    }

    /** An organization of another owner with the user as a member holding the given roles. */
    private static void putOrganization(String uid, String... roles) {
        String id = unique("org");
        HashMap<String, Object> data = new HashMap<>();
        data.put("organizationId", id);
        data.put("organizationName", unique("Org"));
        data.put("ownerId", unique("owner"));
        data.put("isActive", true);
        data.put("members", Collections.singletonList(uid));
        for (String role : roles) {
            data.put(role, Collections.singletonList(uid));
        }
        FirebaseFirestore.getInstance().collection("organizations").document(id).set(data);
    }

    /** Opens another screen, then goes back, which makes the report's view again. */
    private static void awayAndBack(HomeActivity home) {
        home.navigationView.getMenu().performIdentifierAction(R.id.navAboutUs, 0);
        idle();
        home.onBackPressed();
        idle();
    }

    /**
     * The owner makes the organization and its team; each member accepts the owner's invitation
     * from their own account. The owner stays signed in, with the weekly holiday on Saturday.
     */
    private void setUpTeam() {
        ashaId = signUp("Asha");
        ashaEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        babulId = signUp("Babul");
        String babulEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        signUp("Owner");
        ownerEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        organization = createOrganization(unique("Acme"));
        team = new Team();
        team.organizationId = organization.organizationId;
        team.teamName = "Field";
        repository.saveTeam(team, null);
        HashMap<String, Object> weeklyHolidays = new HashMap<>();
        weeklyHolidays.put("Saturday", true);
        repository.saveWeeklyHoliday(organization.organizationId, weeklyHolidays, null);
        invite(ashaId, "Asha", ashaEmail);
        invite(babulId, "Babul", babulEmail);
    }

    private void invite(String userId, String name, String email) {
        User user = new User();
        user.userId = userId;
        user.userName = name;
        repository.requestMember(false, organization.organizationId, organization.organizationName,
                organization.ownerName, team.teamId, team.teamName, "d1", "Officer", user, null);
        signIn(email);
        repository.getRequests(new FirestoreRepository.RequestCallback() {
            @Override
            public void onSuccess(ArrayList<Request> requests) {
                for (Request request : requests) {
                    repository.acceptMemberRequest(request, null);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
        signIn(ownerEmail);
    }

    /** Signs in as the app's login does, then reloads the user and the organizations. */
    private static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithCredential(EmailAuthProvider.getCredential(email, "secret1"));
        new FirestoreRepository().sync(null);
        idle();
    }

    /** A record built as HomeFragment builds it, at the given distance from the team's place. */
    private AttendanceInfo record(String userId, String name, double metres) {
        AttendanceInfo info = new AttendanceInfo();
        info.userId = userId;
        info.userName = name;
        info.attendanceSetGeoLocation = new GeoPoint(23.78, 90.41);
        info.attendanceGeoLocation = new GeoPoint(23.78 + metres / 111000, 90.41);
        info.attendanceLocationName = "Gulshan";
        info.attendanceInTime = "08:30 AM";
        info.teamId = team.teamId;
        info.organizationId = organization.organizationId;
        info.attendanceSetInTime = "09:00 AM";
        info.attendanceSetOutTime = "05:00 PM";
        info.attendanceSetLocationName = "Office";
        info.locationDistance = AppUtils.distanceBetween(info.attendanceSetGeoLocation, info.attendanceGeoLocation);
        info.locationStatus = AppUtils.getProximityLabel(info.locationDistance);
        return info;
    }

    /** Stores a record as submitAttendance does on that day, with the server's time of that day. */
    private void attend(String userId, String name, Date serverTime, double metres) {
        Map<String, Object> data = new HashMap<>(record(userId, name, metres).toMap());
        data.put("serverTime", serverTime);
        FirebaseFirestore.getInstance().collection("attendance").document(organization.organizationId)
                .collection("attendanceTimes").document(DateUtils.formatDate(serverTime, "format6").substring(0, 6))
                .collection("time").add(data);
    }

    /** A date-specific holiday as the yearly holiday screen stores it: the day at midnight. */
    private void saveHoliday(Calendar day) {
        YearlyHoliday holiday = new YearlyHoliday();
        holiday.holidayName = "Founders' day";
        holiday.organizationId = organization.organizationId;
        holiday.holidayDate = at(day, 0, 0);
        repository.saveYearlyHoliday(holiday, String.valueOf(day.get(Calendar.YEAR)), null);
    }

    /** Adds a date-specific holiday through the Yearly holiday screen. */
    private static void addHolidayOnScreen(HomeActivity home, Calendar day) {
        home.navigationView.getMenu().performIdentifierAction(R.id.navYearlyHoliday, 0);
        idle();
        click(home, R.id.addNewFAB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.holidayName)).setText("Founders' day");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
    }

    /** The first four days of last month that are not Saturdays. */
    private static Calendar[] lastMonthWorkingDays() {
        Calendar[] days = new Calendar[4];
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DATE, 1);
        for (int i = 0; i < days.length; day.add(Calendar.DATE, 1)) {
            if (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                days[i++] = (Calendar) day.clone();
            }
        }
        return days;
    }

    private static int saturdays(Calendar month) {
        int count = 0;
        for (int date = 1; date <= month.getActualMaximum(Calendar.DATE); date++) {
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DATE, date);
            count += day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 1 : 0;
        }
        return count;
    }

    private static Date at(Calendar day, int hour, int minute) {
        Calendar time = (Calendar) day.clone();
        time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE), hour, minute, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }

    /** The list's row at the position, as the screen's adapter draws it. */
    private static View row(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The reported time of a member's row in a team card. */
    private static String member(View card, String name) {
        ViewGroup rows = card.findViewById(R.id.attendanceLay);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.title))) {
                return text(rows.getChildAt(i), R.id.reportedTime);
            }
        }
        return null;
    }

    /** A member's summary row in a team card, its columns joined by spaces. */
    private static String summary(View card, String name) {
        ViewGroup rows = card.findViewById(R.id.attendanceLay);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (name.equals(text(row, R.id.name))) {
                StringBuilder columns = new StringBuilder(name);
                for (int id : new int[] {R.id.total, R.id.present, R.id.absent, R.id.late, R.id.others, R.id.perfect, R.id.okay, R.id.notOkay}) {
                    if (row.findViewById(id) != null) {
                        columns.append(' ').append(text(row, id));
                    }
                }
                return columns.toString();
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
