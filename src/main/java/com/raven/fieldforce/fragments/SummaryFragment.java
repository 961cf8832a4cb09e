/*
 * Shows one month of attendance for the members of one organization, grouped by team, to a user
 * who owns or administers it. Setup filters HomeActivity.organizations into a spinner, and picking
 * an organization, swiping or moving the month calls refresh. refresh starts the attendance,
 * member, weekly-holiday and month-holiday loads. Each success writes its shared map or list and
 * bumps completedLoads, and onDataLoaded then has buildSummaries turn that state into per-team
 * Summary lists, which showSummaries hands to the adapter. selectedDate is set in onCreate before
 * any refresh can run, and loadGeneration keeps answers of an older refresh out of the shared
 * state.
 */
package com.raven.fieldforce.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.AttendanceSummaryAdapter;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Summary;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SummaryFragment extends BaseDialogFragment {

    private View rootView;
    /**
     * Set in onCreateView and used by onResume and onActivityCreated, which the framework calls
     * after it.
     */
    private HomeActivity activity;

    private LinearLayout organizationLayout;

    /**
     * Holds only those organizations from HomeActivity.organizations that the stored user owns or
     * administers in some role. The spinner adapter is built over this list, so it is refilled in
     * place rather than replaced.
     */
    private final ArrayList<Organization> organizations = new ArrayList<>();
    /**
     * Organization whose data is loaded. It may first come from the "organization" argument, but
     * each spinner selection replaces it; while it is null, refresh loads nothing.
     */
    private Organization organization;
    private Spinner organizationSpinner;
    private OrganizationSpinnerAdapter organizationAdapter;

    private Button dateButton;

    /**
     * The day walk uses only the year and month of this date, while the next-month button also
     * keeps its day of month.
     */
    private Date selectedDate;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView statusText;

    /**
     * Successful loads of the current refresh. refresh sets it to 0, and the fourth success lets
     * onDataLoaded build the list.
     */
    private int completedLoads = 0;
    /**
     * Raised by every refresh. Each request keeps the value it was sent with, and its answer is
     * dropped when a later refresh has raised it since.
     */
    private int loadGeneration = 0;

    /**
     * Maps a user id to that user's attendance records for the month and is replaced by each
     * attendance answer. buildSummaries reads the last record of each list, so every list it holds
     * is expected to be non-empty.
     */
    private final HashMap<String, ArrayList<AttendanceInfo>> attendanceByUser = new HashMap<>();
    private final ArrayList<String> userIds = new ArrayList<>();
    /**
     * Does the real handling of attendance answers. It has no generation check of its own, so it
     * is reached only through the wrapper made in loadAttendance.
     */
    private FirestoreRepository.UserAttendanceMapCallback attendanceCallback = new FirestoreRepository.UserAttendanceMapCallback() {
        @Override
        public void onError(String error) {
            // The swipe indicator is stopped here and in onSuccess, while the member callback
            // leaves it alone.
            refreshLayout.setRefreshing(false);
            showToast(error);
            hideProgress();
        }

        @Override
        public void onSuccess(HashMap<String, ArrayList<AttendanceInfo>> map) {
            refreshLayout.setRefreshing(false);
            userIds.clear();
            userIds.addAll(map.keySet());

            attendanceByUser.clear();
            attendanceByUser.putAll(map);

            completedLoads++;
            onDataLoaded();
        }
    };

    /**
     * Maps a team id to that team's Summary rows, one per member. A member whose team cannot be
     * found is stored under a null key, which HashMap allows.
     */
    private final HashMap<String, ArrayList<Summary>> summariesByTeam = new HashMap<>();
    /**
     * Members from the last member answer. buildSummaries removes the members it places in its
     * first two passes, so each build empties the map in part and it must be refilled by a new
     * member answer before the next build.
     */
    private final HashMap<String, User> usersById = new HashMap<>();

    private AttendanceSummaryAdapter summaryAdapter;

    private FirestoreRepository.MembersCallback usersCallback = new FirestoreRepository.MembersCallback() {
        @Override
        public void onError(String error) {
            showToast(error);
            hideProgress();
        }

        @Override
        public void onSuccess(HashMap<String, User> map) {
            usersById.clear();
            usersById.putAll(map);

            completedLoads++;
            onDataLoaded();
        }
    };

    /**
     * Weekly holiday entries, compared with each day's "format13" text in the day walks. It starts
     * from AppUtils.getFridayList() and is replaced by the weekly-holiday answer, so entries from
     * both sources must share that text form.
     */
    private final ArrayList<String> holidays = AppUtils.getFridayList();
    /**
     * Month holiday dates from getSpecificMonthHoliday. They are matched with Date.equals against
     * days the walk builds at local midnight with zero milliseconds, so a date carrying any other
     * time of day never matches.
     */
    private final ArrayList<Date> leaveDates = new ArrayList<>();

    public static SummaryFragment newInstance() {
        return new SummaryFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return from the back stack, so the dashboard item is
        // marked again.
        activity.navigationView.setCheckedItem(R.id.navDashboard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_summary, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here rather than in onCreateView, so a view made again keeps the month the user
        // moved to.
        selectedDate = Calendar.getInstance().getTime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.showTitleRes(R.string.attendance_summary);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // An organization passed in the arguments is used only until the spinner reports a
            // selection.
            organization = (Organization) bundle.getSerializable("organization");
        }

        if (selectedDate == null) {
            selectedDate = Calendar.getInstance().getTime();
        }

        // No refresh is called here; the first load starts from the spinner selection listener
        // that loadOrganizations installs.
        loadOrganizations();
    }

    private void initViews() {
        organizationLayout = rootView.findViewById(R.id.organizationSpLay);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);

        dateButton = rootView.findViewById(R.id.dateRange);

        ImageView datePrevious = rootView.findViewById(R.id.datePrevious);
        ImageView dateNext = rootView.findViewById(R.id.dateNext);

        datePrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add keeps the day of month where it can and clamps it otherwise, so 31
                // March becomes the last day of February. Going back needs no future-date check.
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(selectedDate);
                startCal.add(Calendar.MONTH, -1);
                selectedDate = startCal.getTime();

                refresh();
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the month already shown; the null check only covers a click before any
                // date is set.
                if (selectedDate == null) {
                    selectedDate = Calendar.getInstance().getTime();
                }

                refresh();
            }
        });

        dateNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar startCal = Calendar.getInstance();
                Date currDate = startCal.getTime();
                startCal.setTime(selectedDate);
                startCal.add(Calendar.MONTH, 1);
                // The next date is cut to midnight before it is compared with now. With today the
                // 15th, moving from the 20th of last month gives the 20th at midnight, which is
                // after now, so only the alert shows; moving from the 10th gives the 10th, so the
                // move is made.
                startCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                Date nextDate = startCal.getTime();

                if (nextDate.after(currDate)) {
                    showAlert(R.string.future_date);
                }
                else {
                    selectedDate = nextDate;
                    refresh();
                }
            }
        });

        refreshLayout = rootView.findViewById(R.id.swipeToRefresh);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        statusText = rootView.findViewById(R.id.statusMessage);

        refreshLayout.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        // A pull reloads the whole month through refresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    private void loadOrganizations() {
        // Cleared first so a second call does not add duplicates to the list that the adapter is
        // built on.
        organizations.clear();

        User user = PreferenceStore.getUser();
        if (user == null) {
            return;
        }

        // Keeps an organization when the user is its owner, a super admin, an admin or a team
        // admin. ownerId is read without a null check, so every organization is expected to have
        // one.
        for (Organization org : HomeActivity.organizations) {
            if (org.ownerId.equals(user.userId)
                    || org.superAdmins != null && org.superAdmins.contains(user.userId)
                    || org.admins != null && org.admins.contains(user.userId)
                    || org.teamAdmins != null && org.teamAdmins.contains(user.userId)) {
                organizations.add(org);
            }
        }

        // With no organization, the spinner is hidden and refresh finds no organization, so
        // nothing loads.
        if (organizations.isEmpty()) {
            organizationLayout.setVisibility(View.GONE);
        }
        else {
            organizationLayout.setVisibility(View.VISIBLE);
            setupOrganizationSpinner();
        }
    }

    private void setupOrganizationSpinner() {

        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, organizations);
        organizationSpinner.setAdapter(organizationAdapter);

        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Member data of the previous organization is dropped before the new one loads.
                usersById.clear();

                organization = organizationAdapter.getItem(position);

                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Starts all four loads for selectedDate. The count and the attendance map are reset first, and
     * answers of an earlier refresh still in flight are dropped, so old rows are not mixed into the
     * new month.
     */
    private void refresh() {
        // The month label is updated even when there is no organization to load.
        String currMonth = DateUtils.formatDate(selectedDate, "format3");
        dateButton.setText(currMonth);

        // With no organization the user administers there is nothing to load.
        if (organization == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        showLoadingProgress();

        // Raised before any request is made, so each load below captures the new value.
        loadGeneration++;
        completedLoads = 0;

        // Members are not cleared here; usersById keeps its contents until the next member answer
        // replaces them.
        attendanceByUser.clear();

        // If loadAttendance makes no request, only the two holiday loads can succeed, so the count
        // stops at 2 and the list is not rebuilt for this refresh.
        loadAttendance();

        loadHolidays();
        loadLeaveDates();
    }

    private void loadAttendance() {
        User user = PreferenceStore.getUser();
        if (user == null) {
            return;
        }

        int parts[] = DateUtils.toDateParts(selectedDate);
        String month = parts[0] + AppUtils.formatTwoDigits(parts[1]);

        FirestoreRepository repository = new FirestoreRepository();
        // Captured once and shared by both wrappers below, which forward to the field callbacks
        // only while this value is still current.
        final int generation = loadGeneration;
        FirestoreRepository.UserAttendanceMapCallback currentAttendance = new FirestoreRepository.UserAttendanceMapCallback() {
            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                attendanceCallback.onError(error);
            }

            @Override
            public void onSuccess(HashMap<String, ArrayList<AttendanceInfo>> map) {
                if (generation != loadGeneration) return;
                attendanceCallback.onSuccess(map);
            }
        };
        FirestoreRepository.MembersCallback currentUsers = new FirestoreRepository.MembersCallback() {
            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                usersCallback.onError(error);
            }

            @Override
            public void onSuccess(HashMap<String, User> map) {
                if (generation != loadGeneration) return;
                usersCallback.onSuccess(map);
            }
        };

        // Owners, super admins and admins get the whole organization, while a team admin who is
        // none of these gets only one team.
        if (organization.ownerId.equals(user.userId)
                || organization.superAdmins != null && organization.superAdmins.contains(user.userId)
                || organization.admins != null && organization.admins.contains(user.userId)) {

            repository.getOrganizationSummary(organization.organizationId, month, currentAttendance);

            repository.getAllMembers(organization.organizationId, currentUsers);
        }
        else if (organization.teamAdmins != null && organization.teamAdmins.contains(user.userId)) {
            String teamId = null;

            // The team is the first entry of organization.teams that the user belongs to. Without
            // one, neither request is made and the progress is hidden.
            if (organization.teams != null && !organization.teams.isEmpty()
                    && user.teams != null) {

                for (String id : organization.teams) {
                    if (user.teams.contains(id)) {
                        teamId = id;
                        break;
                    }
                }
            }

            if (teamId != null) {
                repository.getTeamSummary(organization.organizationId, teamId, month, currentAttendance);

                repository.getTeamMembers(teamId, currentUsers);
            }
            else {
                // With no team, the list is cleared and shown empty at once. The holiday loads
                // still answer, but they cannot bring the count to four.
                refreshLayout.setRefreshing(false);
                hideProgress();
                summariesByTeam.clear();
                showSummaries();
            }
        }
        else {
            // The user has no role in this organization that these loads cover, so nothing is
            // requested.
            showToast(R.string.unknown_error);
            refreshLayout.setRefreshing(false);
            hideProgress();
        }
    }

    /**
     * Each of the four success callbacks adds one to completedLoads, so summaries are built only
     * once the count passes 3. Error callbacks never add to it, so a failed load leaves the list
     * unbuilt until the next refresh resets the count.
     */
    private void onDataLoaded() {
        // Attendance, members, weekly holidays and month holidays have all arrived
        if (completedLoads > 3) {
            hideProgress();

            // buildSummaries must run before showSummaries, which only copies summariesByTeam into
            // the adapter.
            buildSummaries();

            showSummaries();
        }
    }

    /**
     * Builds summariesByTeam in three passes. Members with attendance get counted rows, and
     * members without attendance whose team already has a row copy that row's month figures. The
     * rest get figures from the last copy or from a fresh empty walk. Removal from usersById in
     * the first two passes is how the third pass finds who is left.
     */
    private void buildSummaries() {
        summariesByTeam.clear();

        // After the first pass, localUsers holds only members with no attendance records.
        HashMap<String, User> localUsers = new HashMap<>(usersById);

        for (String userId : attendanceByUser.keySet()) {
            ArrayList<AttendanceInfo> infoList = attendanceByUser.get(userId);

            // A user who has attendance but is missing from the member map still gets a row, built
            // from the records alone.
            User user = usersById.get(userId);

            if (user != null) {
                usersById.remove(userId);
                localUsers.remove(userId);
            }

            // Name and team come from the last record of the list, and get(size - 1) assumes such
            // a record exists.
            String userName = infoList.get(infoList.size() - 1).userName;
            buildSummary(infoList.get(infoList.size() - 1).teamId, userId, userName, infoList);
        }

        // Members without attendance copy the month figures of a summary from their team
        int lastTotal = -1;
        // A value of -1 means no figures have been copied yet, and the third pass then computes
        // them with buildEmptySummary.
        int lastOthers = -1;
        for (String userId : localUsers.keySet()) {
            User user = localUsers.get(userId);

            String foundTeamId = null;
            if (organization.teams != null && user.teams != null) {
                for (String teamId : organization.teams) {
                    if (user.teams.contains(teamId)) {
                        foundTeamId = teamId;
                        break;
                    }
                }
            }

            // A row is copied only when the user's teams contain foundTeamId and that team already
            // has rows from the first pass. Otherwise the member stays in usersById for the third
            // pass.
            if (user.teams != null && user.teams.contains(foundTeamId)
                    && summariesByTeam.get(foundTeamId) != null) {
                ArrayList<Summary> summaries = summariesByTeam.get(foundTeamId);

                // The team's first row gives the month figures. For example, total 20 and others 4
                // give absent 16, with present and late at 0.
                Summary base = summaries.get(0);

                Summary summary = new Summary();

                summary.userId = user.userId;
                summary.userName = user.userName;
                summary.late = 0;
                summary.present = 0;
                summary.teamId = base.teamId;
                summary.organizationId = base.organizationId;

                summary.total = base.total;
                // Remembered so the third pass can reuse these month figures without walking the
                // month again.
                lastTotal = summary.total;
                summary.others = base.others;
                lastOthers = summary.others;
                summary.absent = base.total - base.others;

                summaries.add(summary);

                // Removed from the field only; the third pass iterates usersById, so a member
                // placed here is not placed twice.
                usersById.remove(userId);

                summariesByTeam.put(foundTeamId, summaries);
            }
        }

        if (!usersById.isEmpty()) {
            for (String userId : usersById.keySet()) {
                User user = usersById.get(userId);

                // Members with no team data on either side get no row at all.
                if (organization.teams == null || user.teams == null) {
                    continue;
                }

                // If no organization team is in the user's list, foundTeamId stays null and the
                // row goes under the null key.
                String foundTeamId = null;
                for (String teamId : organization.teams) {
                    if (user.teams.contains(teamId)) {
                        foundTeamId = teamId;
                        break;
                    }
                }

                Summary summary;
                // The first member here with no earlier figures walks the month, and later ones
                // reuse its figures. For example, total 15 and others 3 give each of them absent
                // 12.
                if (lastTotal < 0) {
                    summary = buildEmptySummary();
                }
                else {
                    summary = new Summary();

                    summary.total = lastTotal;
                    summary.others = lastOthers;
                }

                summary.userId = user.userId;
                summary.userName = user.userName;
                summary.late = 0;
                summary.present = 0;
                summary.teamId = foundTeamId;
                summary.organizationId = organization.organizationId;

                lastTotal = summary.total;
                lastOthers = summary.others;
                summary.absent = lastTotal - lastOthers;

                ArrayList<Summary> summaries = summariesByTeam.get(foundTeamId);
                if (summaries == null) {
                    summaries = new ArrayList<>();
                }

                summaries.add(summary);

                summariesByTeam.put(foundTeamId, summaries);
            }
        }
    }

    /**
     * Counts one member's month. Walked days give total, weekly and month holidays add to others,
     * non-holiday days with a record count as present, and days whose getRelationCode result is
     * "L" also count as late. The remaining days count as absent, and the row is appended to its
     * team's list.
     */
    private void buildSummary(String teamId, String userId, String userName, ArrayList<AttendanceInfo> infoList) {
        HashMap<String, AttendanceInfo> dateInfoMap = new HashMap<>();

        // First record of a day is the check-in, later ones set the check-out time
        for (AttendanceInfo inf : infoList) {
            // A record without a server time has no day, so it is left out.
            if (inf.serverTime == null) {
                continue;
            }

            String dateKey = DateUtils.toDateKey(inf.serverTime);

            AttendanceInfo existing = dateInfoMap.get(dateKey);
            if (existing == null) {
                dateInfoMap.put(dateKey, inf);
            }
            else {
                // This writes onto the day's first record, which is the same object held in
                // infoList, so the loaded record itself gets the out time. The last record of that
                // day in list order wins.
                existing.attendanceOutTime = inf.serverTime;
                dateInfoMap.put(dateKey, existing);
            }
        }

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(this.selectedDate);
        // The month window runs from the first day at 00:00:00.000 up to, but not including, the
        // first day of the next month.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();

        calendar.add(Calendar.MONTH, 1);
        Date endDate = calendar.getTime();

        // count is both the number of walked days and a cap of 100. The walk stops at the month
        // end or at the first day after now: for the current month with today the 10th, days 1 to
        // 10 are walked and count is 10, while a past 30-day month gives 30.
        int count = 0;
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        boolean done = false;
        Summary summary = new Summary();
        int holidayDays = 0;
        int leaveDays = 0;
        // Walk the days of the month up to today
        while (!done && count < 100) {
            Date currDate = startCal.getTime();

            if (currDate.before(endDate) && !currDate.after(Calendar.getInstance().getTime())) {
                String date = "";
                // Weekly holidays are checked before month holidays, so a day falls into at most
                // one of holidayDays, leaveDays or the attendance counts.
                boolean isHoliday = false;

                if (!holidays.isEmpty()) {
                    date = DateUtils.formatDate(currDate, "format13");

                    if (holidays.contains(date)) {
                        isHoliday = true;
                        ++holidayDays;
                    }
                }

                if (!isHoliday && !leaveDates.isEmpty()) {
                    if (leaveDates.contains(currDate)) {
                        isHoliday = true;
                        ++leaveDays;
                    }
                }

                if (!isHoliday) {
                    String currKey = DateUtils.toDateKey(currDate);
                    AttendanceInfo att = dateInfoMap.get(currKey);
                    if (att != null) {
                        // Present counts every non-holiday day that has a record; late is counted
                        // on top of present, not instead of it.
                        ++summary.present;

                        if (att.serverTime != null) {
                            String inTime = DateUtils.formatDate(att.serverTime, "format10");
                            if (att.attendanceSetInTime != null) {
                                int[] inTimeParts = DateUtils.parseTimeParts(inTime);
                                int[] setInTimeParts = DateUtils.parseTimeParts(att.attendanceSetInTime);
                                // Only a result of "L" has an effect; any other code leaves the
                                // counts unchanged.
                                String relCode = DateUtils.getRelationCode(inTimeParts, setInTimeParts);
                                switch (relCode) {
                                    case "L": ++summary.late;
                                        break;
                                }
                            }
                        }
                        else {
                            ++summary.absent;
                        }
                    }
                    else {
                        ++summary.absent;
                    }
                }

                startCal.add(Calendar.DAY_OF_MONTH, 1);
                count++;
            }
            else {
                logDebug(currDate.toString());
                done = true;
            }
        }

        summary.others += holidayDays + leaveDays;

        // total counts every walked day, holidays included. For example, 30 walked days with 4
        // weekly holidays and 1 month holiday add 5 to others.
        summary.total = count;
        summary.teamId = teamId;
        summary.organizationId = organization.organizationId;
        summary.userId = userId;
        summary.userName = userName;

        // Appends to the team's list, creating the list on first use.
        ArrayList<Summary> summaries = summariesByTeam.get(teamId) == null ? new ArrayList<Summary>() : summariesByTeam.get(teamId);
        summaries.add(summary);

        summariesByTeam.put(teamId, summaries);
    }

    /**
     * Walks the same month window and holiday checks as buildSummary but has no records, so only
     * total and others are set. The caller fills in the member, team and absent fields.
     */
    private Summary buildEmptySummary() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(selectedDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();

        calendar.add(Calendar.MONTH, 1);
        Date endDate = calendar.getTime();

        int count = 0;
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        boolean done = false;
        Summary summary = new Summary();
        int holidayDays = 0;
        int leaveDays = 0;
        while (!done && count < 100) {
            Date currDate = startCal.getTime();

            if (currDate.before(endDate) && !currDate.after(Calendar.getInstance().getTime())) {

                boolean isHoliday = false;
                if (!holidays.isEmpty()) {
                    String date = DateUtils.formatDate(currDate, "format13");

                    if (holidays.contains(date)) {
                        isHoliday = true;
                        ++holidayDays;
                    }
                }

                if (!isHoliday && !leaveDates.isEmpty()) {
                    if (leaveDates.contains(currDate)) {
                        isHoliday = true;
                        ++leaveDays;
                    }
                }

                startCal.add(Calendar.DAY_OF_MONTH, 1);
                count++;
            }
            else {
                logDebug(currDate.toString());
                done = true;
            }
        }

        summary.others += holidayDays + leaveDays;

        summary.total = count;

        return summary;
    }

    /**
     * Pushes the current groups to the list, one adapter entry per team; the status line shows
     * only when there are no groups.
     */
    private void showSummaries() {
        statusText.setVisibility(View.GONE);

        if (summariesByTeam.isEmpty()) {
            statusText.setText(R.string.no_data_found);
            statusText.setVisibility(View.VISIBLE);
        }

        if (summaryAdapter == null) {
            // The adapter is created once with a copy of the groups, and later calls pass a new
            // copy. This lets summariesByTeam be cleared and rebuilt without changing what the
            // list already holds.
            summaryAdapter = new AttendanceSummaryAdapter(new ArrayList<>(summariesByTeam.values()), new AttendanceSummaryAdapter.OnSummaryClickListener() {
                @Override
                public void onSummaryClick(View view, ArrayList<Summary> summaryGroup, int position) {

                }
            });
            recyclerView.setAdapter(summaryAdapter);
        }
        else {
            // A view made again, on return from the back stack, has a list without the adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(summaryAdapter);
            }
            summaryAdapter.setSummaryGroups(new ArrayList<ArrayList<Summary>>(summariesByTeam.values()));
            summaryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the organization's weekly holidays, which count as one of the four loads.
     */
    private void loadHolidays() {
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        repository.getWeeklyHoliday(organization.organizationId, new FirestoreRepository.WeeklyHolidayCallback() {
            @Override
            public void onError(String error) {
                // A failure that belongs to an older refresh is ignored, just like an older
                // success.
                if (generation != loadGeneration) return;
                showToast(error);
                hideProgress();
            }

            @Override
            public void onSuccess(ArrayList<String> dayList) {
                if (generation != loadGeneration) return;
                // Cleared even for an empty answer, so a null or empty dayList leaves no weekly
                // holidays at all, not the Friday default.
                holidays.clear();

                // Counted before holidays is refilled, but onDataLoaded runs only afterwards, so
                // the day walk sees the new days.
                completedLoads++;

                if (dayList != null && !dayList.isEmpty()) {

                    // Entries are taken from AppUtils.getWeekDays() rather than from the answer,
                    // so only days in that list are kept, in its order.
                    for (String day : AppUtils.getWeekDays()) {
                        if (dayList.contains(day)) {
                            holidays.add(day);
                        }
                    }
                }

                onDataLoaded();
            }
        });
    }

    /**
     * Fetches the holiday dates of the selected month. A failure shows its message and leaves the
     * previous leaveDates in place.
     */
    private void loadLeaveDates() {
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        repository.getSpecificMonthHoliday(organization.organizationId, selectedDate, new FirestoreRepository.HolidayDatesCallback() {
            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                showToast(error);
                hideProgress();
            }

            @Override
            public void onSuccess(ArrayList<Date> holidays) {
                if (generation != loadGeneration) return;

                leaveDates.clear();
                // Inside this callback, holidays is the parameter and not the weekly-holiday
                // field, and its dates replace leaveDates.
                leaveDates.addAll(holidays);

                completedLoads++;

                onDataLoaded();
            }
        });
    }
}
