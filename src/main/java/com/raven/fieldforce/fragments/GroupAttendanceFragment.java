/*
 * Shows one day's attendance for an organization, grouped into team sections, with a holiday
 * notice. loadData sends four requests: attendance and members, for the whole organization or one
 * team depending on the user's role, plus weekly holiday days and holidays on that date. Each
 * successful answer raises pendingRequests and calls refreshIfReady. On the fourth, members with
 * no attendance record are added to their team's section and the list is redrawn. loadGeneration
 * drops answers from any load older than the latest. The previous and next arrows, a date picker,
 * the organization spinner and swipe refresh each change the inputs and restart loadData.
 */
package com.raven.fieldforce.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.DashboardAdapter;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GroupAttendanceFragment extends BaseDialogFragment {

    private HomeActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView statusMessage, holidayStatusView;
    private RecyclerView recyclerView;

    private Organization organization;
    /**
     * Set to now in onCreate, then moved by the arrows and the picker; every load formats it and
     * sends it with the requests.
     */
    private Date selectedDate;
    private Button dateRangeButton;
    private OrganizationSpinnerAdapter organizationAdapter;
    private DashboardAdapter attendanceAdapter;
    private LinearLayout organizationSpinnerLayout;
    private Spinner organizationSpinner;

    /**
     * The organizations from HomeActivity.organizations in which the logged-in user is owner,
     * super admin, admin or team admin; these feed the spinner.
     */
    private final ArrayList<Organization> organizations = new ArrayList<>();
    private final ArrayList<User> members = new ArrayList<>();
    /**
     * Team id to that team's rows for the selected day; cleared at the start of each load and
     * extended by addMembersWithoutAttendance.
     */
    private final HashMap<String, ArrayList<AttendanceInfo>> attendanceByTeam = new HashMap<>();
    /**
     * Ids that the attendance answer reports as present; members not listed here get placeholder
     * rows.
     */
    private final ArrayList<String> attendedUserIds = new ArrayList<>();

    /**
     * holidayVisible is recomputed from the other two on every answer. The two inputs are reset by
     * their own lookups before each request.
     */
    private boolean holidayVisible = false, isHolidayToday = false, hasHolidays = false;
    /**
     * Counts successful answers in the current load, so it runs from 0 to 4. Failures do not raise
     * it, so after any failure refreshIfReady never redraws that load.
     */
    private int pendingRequests = 0;
    /**
     * Raised by every load. Each request keeps the value it was sent with, and its answer is
     * dropped when a later load has raised it since.
     */
    private int loadGeneration = 0;

    /**
     * Called only through the generation-checked wrappers built in loadAttendance. Members are
     * replaced wholesale by the map's values, one entry per key.
     */
    private FirestoreRepository.MembersCallback membersCallback = new FirestoreRepository.MembersCallback() {
        @Override
        public void onError(String message) {
            showToast(message);
            hideProgress();
        }

        @Override
        public void onSuccess(HashMap<String, User> users) {
            members.clear();
            members.addAll(users.values());
            pendingRequests++;
            refreshIfReady();
        }
    };

    /**
     * Also reached only through loadAttendance's wrappers. A null userIds is treated as no one
     * attended.
     */
    private FirestoreRepository.TeamAttendanceCallback attendanceCallback = new FirestoreRepository.TeamAttendanceCallback() {
        @Override
        public void onError(String message) {
            swipeRefreshLayout.setRefreshing(false);
            showToast(message);
            hideProgress();
        }

        @Override
        public void onSuccess(ArrayList<String> userIds, HashMap<String, ArrayList<AttendanceInfo>> attendances) {
            // Only this answer, or its failure, stops the swipe indicator.
            swipeRefreshLayout.setRefreshing(false);
            attendanceByTeam.clear();
            attendanceByTeam.putAll(attendances);
            attendedUserIds.clear();
            if (userIds != null) {
                attendedUserIds.addAll(userIds);
            }
            pendingRequests++;
            refreshIfReady();
        }
    };

    /**
     * month is zero-based, as DatePickerDialog expects; callers subtract one from the one-based
     * month parts.
     */
    private void showDatePicker(int year, int month, int date, DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, listener, year, month, date);
        datePickerDialog.show();
    }


    public GroupAttendanceFragment() {
    }

    public static GroupAttendanceFragment newInstance() {
        return new GroupAttendanceFragment();
    }

    private void initViews() {
        TextView tableHeaderTitle = rootView.findViewById(R.id.attendanceTableHeaderTitle);
        tableHeaderTitle.setText(R.string.name);

        organizationSpinnerLayout = rootView.findViewById(R.id.organizationSpLay);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);
        dateRangeButton = rootView.findViewById(R.id.dateRange);

        ImageView previousDay = rootView.findViewById(R.id.datePrevious);
        ImageView nextDay = rootView.findViewById(R.id.dateNext);

        previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No lower bound applies; Calendar.add rolls back across month and year
                // boundaries.
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                cal.add(Calendar.DATE, -1);
                selectedDate = cal.getTime();

                loadData();
            }
        });

        dateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDate == null) {
                    selectedDate = Calendar.getInstance().getTime();
                }

                int[] dateParts = DateUtils.toDateParts(selectedDate);
                int year = dateParts[0];
                // toDateParts gives a one-based month, and the picker wants zero-based. For
                // example, parts month 3 opens the picker at 2, and a picked 2 is turned back into
                // 3 for buildDate.
                int month = dateParts[1] - 1;
                int day = dateParts[2];

                showDatePicker(year, month, day, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        selectedDate = DateUtils.buildDate(year, month + 1, dayOfMonth);
                        loadData();
                    }
                });
            }
        });

        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // today is the moment of the tap. Stepping a selectedDate taken from the current
                 // time forward one day lands after now and raises the alert. A date at least a
                 // day earlier moves forward normally.
                 Calendar cal = Calendar.getInstance();
                 Date today = cal.getTime();

                 cal.setTime(selectedDate);
                 cal.add(Calendar.DATE, 1);
                 Date dateToSet = cal.getTime();

                 if (dateToSet.after(today)) {
                     showAlert(R.string.future_date);
                 } else {
                     selectedDate = dateToSet;
                     loadData();
                 }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        statusMessage = rootView.findViewById(R.id.statusMessage);

        swipeRefreshLayout.setColorSchemeResources(R.color.swipeRefresh1,
                R.color.swipeRefresh2,
                R.color.swipeRefresh3);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        holidayStatusView = rootView.findViewById(R.id.holidayStatus);
    }

    /**
     * With no matching organization the spinner stays hidden and no load starts. The date controls
     * then only update the button text, and loadData stops at its null check.
     */
    private void loadOrganizations() {
        organizations.clear();
        User loggedUser = PreferenceStore.getUser();
        if (loggedUser == null){
            return;
        }
        for (Organization organization : HomeActivity.organizations) {
            if (organization.ownerId.equals(loggedUser.userId)
                    || (organization.superAdmins != null && organization.superAdmins.contains(loggedUser.userId))
                    || (organization.admins != null && organization.admins.contains(loggedUser.userId))
                    || (organization.teamAdmins != null && organization.teamAdmins.contains(loggedUser.userId))){
                organizations.add(organization);
            }
        }
        if (organizations.isEmpty()) {
            organizationSpinnerLayout.setVisibility(View.GONE);
        } else {
            organizationSpinnerLayout.setVisibility(View.VISIBLE);
            setupOrganizationSpinner();
        }
    }

    /**
     * Every selection replaces organization, including one read from the arguments, clears the
     * members and starts a full load.
     */
    private void setupOrganizationSpinner() {
        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, organizations);
        organizationSpinner.setAdapter(organizationAdapter);

        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                members.clear();
                organization = organizationAdapter.getItem(position);
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void loadData() {
        // The button text is refreshed even when no load follows, so it always matches
        // selectedDate.
        String date = DateUtils.formatDate(selectedDate, "format5");
        dateRangeButton.setText(date);
        // With no organization the user administers there is nothing to load.
        if (organization == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        showLoadingProgress();
        // The counter and holiday flag are reset before the four requests start. The old sections
        // are dropped so they cannot mix with the new day, and answers of an earlier load still in
        // flight are dropped too.
        loadGeneration++;
        pendingRequests = 0;
        attendanceByTeam.clear();
        holidayVisible = false;
        // These three calls send the four requests counted by pendingRequests; loadAttendance
        // sends two of them.
        loadAttendance();
        checkHolidayStatus();
        loadHolidayDates();
    }

    /**
     * monthKey is the year followed by formatTwoDigits of the one-based month. Each request gets
     * wrappers tied to the generation current when it is sent.
     */
    private void loadAttendance() {
        User loggedUser = PreferenceStore.getUser();
        if (loggedUser == null){
            return;
        }
        int[] dateParts = DateUtils.toDateParts(selectedDate);
        int year = dateParts[0];
        int month = dateParts[1];
        String monthKey = year + AppUtils.formatTwoDigits(month);
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        FirestoreRepository.TeamAttendanceCallback currentAttendance = new FirestoreRepository.TeamAttendanceCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                attendanceCallback.onError(message);
            }

            @Override
            public void onSuccess(ArrayList<String> userIds, HashMap<String, ArrayList<AttendanceInfo>> attendances) {
                if (generation != loadGeneration) return;
                attendanceCallback.onSuccess(userIds, attendances);
            }
        };
        FirestoreRepository.MembersCallback currentMembers = new FirestoreRepository.MembersCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                membersCallback.onError(message);
            }

            @Override
            public void onSuccess(HashMap<String, User> users) {
                if (generation != loadGeneration) return;
                membersCallback.onSuccess(users);
            }
        };

        // Owners, super admins and admins see the whole organization. A team admin sees only the
        // first team in organization.teams that they belong to. A team admin in no such team sends
        // neither request; the progress is hidden and the list is shown empty.
        if (organization.ownerId.equals(loggedUser.userId)
                || (organization.superAdmins != null && organization.superAdmins.contains(loggedUser.userId))
                || (organization.admins != null && organization.admins.contains(loggedUser.userId))) {
            // Whole-organization branch: attendance for the month key and day, and all members.
            repository.getOrganizationAttendance(organization.organizationId, monthKey, selectedDate, currentAttendance);
            repository.getAllMembers(organization.organizationId, currentMembers);
        } else if (organization.teamAdmins != null && organization.teamAdmins.contains(loggedUser.userId)) {
            // Teams are tried in organization.teams order, so a team admin in several teams sees
            // the first one listed there.
            String teamId = null;
            if (organization.teams != null && !organization.teams.isEmpty() && loggedUser.teams != null){
                for (String team : organization.teams) {
                    if (loggedUser.teams.contains(team)) {
                        teamId = team;
                        break;
                    }
                }
            }
            if (teamId != null) {
                repository.getTeamAttendance(organization.organizationId, teamId, monthKey, selectedDate, currentAttendance);
                repository.getTeamMembers(teamId, currentMembers);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                hideProgress();
                updateAttendanceList();
            }
        } else {
            // No request is sent here, so the progress started in loadData is hidden here.
            showToast(R.string.unknown_error);
            swipeRefreshLayout.setRefreshing(false);
            hideProgress();
        }
    }

    /**
     * Only the fourth success gets past the check, so the list and holiday notice change once per
     * load, with every answer in.
     */
    private void refreshIfReady() {
        holidayVisible = isHolidayToday || hasHolidays;
        // Attendance, members and both holiday lookups have all answered
        if (pendingRequests > 3) {
            hideProgress();
            addMembersWithoutAttendance();
            updateAttendanceList();
            holidayStatusView.setVisibility(holidayVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each member with an id who is missing from attendedUserIds gets a row with a null serverTime
     * in the section of their first team, in organization.teams order. For example, with teams
     * [T1, T2] and a member in T2 only, the row joins T2's section, which is created if the answer
     * had none. Members in none of the organization's teams are skipped.
     */
    private void addMembersWithoutAttendance() {
        for (User user : members) {
            if (user != null
                    && user.userId != null
                    && !attendedUserIds.contains(user.userId)){
                String teamId = null;
                if (organization.teams != null && !organization.teams.isEmpty() && user.teams != null){
                    for (String team : organization.teams) {
                        if (user.teams.contains(team)) {
                            teamId = team;
                            break;
                        }
                    }
                }
                if (teamId == null){
                    continue;
                }
                ArrayList<AttendanceInfo> teamAttendance = attendanceByTeam.get(teamId);
                if (teamAttendance == null || teamAttendance.isEmpty()){
                    // An empty list is swapped for a new one; put below stores the list in both
                    // cases, adding a section for a team with no rows yet.
                    teamAttendance = new ArrayList<>();
                }
                AttendanceInfo attendanceInfo = new AttendanceInfo();
                attendanceInfo.userId = user.userId;
                attendanceInfo.userName = user.userName;
                attendanceInfo.teamId = teamId;
                attendanceInfo.serverTime = null;

                teamAttendance.add(attendanceInfo);
                attendanceByTeam.put(teamId, teamAttendance);
            }
        }
    }

    /**
     * Sections are copied from the map's values in HashMap iteration order, not sorted by team.
     * The adapter is built once; later calls pass it fresh sections and redraw everything.
     */
    private void updateAttendanceList() {
        statusMessage.setVisibility(View.GONE);
        if (attendanceByTeam.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }
        if (attendanceAdapter == null) {
            attendanceAdapter = new DashboardAdapter(new ArrayList<>(attendanceByTeam.values()), new DashboardAdapter.TeamClickListener() {
                @Override
                public void onTeamClick(View rowView, ArrayList<AttendanceInfo> section, int sectionNumber) {
                }
            });
            recyclerView.setAdapter(attendanceAdapter);
        } else {
            // A view made again, on return from the back stack, has a list without the adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(attendanceAdapter);
            }
            attendanceAdapter.setSections(new ArrayList<>(attendanceByTeam.values()));
            attendanceAdapter.notifyDataSetChanged();
        }
    }

    private void checkHolidayStatus() {
        // Reset before the request, so a true from the previous day cannot carry into this load.
        isHolidayToday = false;

        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;

        repository.getWeeklyHoliday(organization.organizationId, new FirestoreRepository.WeeklyHolidayCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                showToast(message);
                hideProgress();
            }

            @Override
            public void onSuccess(ArrayList<String> holidayDays) {
                if (generation != loadGeneration) return;
                if (holidayDays == null || holidayDays.isEmpty()) {
                    isHolidayToday = false;
                } else {
                    // The selected day is formatted with the "format13" pattern and must match an
                    // entry of holidayDays exactly.
                    String day = DateUtils.formatDate(selectedDate, "format13");
                    if (holidayDays.contains(day)){
                        isHolidayToday = true;
                    }
                }
                pendingRequests++;
                refreshIfReady();
            }
        });
    }

    private void loadHolidayDates() {
        // Reset before the request, like isHolidayToday, so only this day's answer can set it.
        hasHolidays = false;

        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;

        repository.getSpecificDateHoliday(organization.organizationId, selectedDate, new FirestoreRepository.HolidayDatesCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                showToast(message);
                hideProgress();
            }

            @Override
            public void onSuccess(ArrayList<Date> holidayDates) {
                if (generation != loadGeneration) return;
                // Any date returned for selectedDate counts; a null or empty answer means none.
                hasHolidays = holidayDates != null && !holidayDates.isEmpty();
                pendingRequests++;
                refreshIfReady();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the dashboard item checked in the navigation drawer whenever this screen resumes.
        activity.navigationView.setCheckedItem(R.id.navDashboard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_dashboard_group, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to now; onActivityCreated checks again in case this has not run.
        selectedDate = Calendar.getInstance().getTime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.showTitleRes(R.string.group_attendance);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // May be replaced as soon as the organization spinner reports a selection.
            organization = (Organization) bundle.getSerializable("organization");
        }
        if (selectedDate == null) {
            selectedDate = Calendar.getInstance().getTime();
        }
        // Starts no request itself. The first load comes from the spinner's selection listener,
        // which Android calls with the initial item once the spinner is laid out.
        loadOrganizations();
    }
}
