/*
 * Shows, for one organization and one month, how many working days each member checked in, sorted
 * into bands by the recorded distance and grouped by team. A reload can come from the spinner, the
 * month arrows, the date button or a swipe. It bumps a generation counter, zeroes a load counter
 * and sends four asynchronous requests: attendance records, members, weekly holidays and the
 * month's off dates. Each success stores its data in fragment fields and counts up; the fourth
 * builds one LocationSummary per user into a team-keyed map, whose values go to the list adapter.
 * Answers carrying an older generation are dropped, so changing month or organization mid-load
 * cannot mix data.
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
import com.raven.fieldforce.adapters.LocationSummaryAdapter;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.data.FirestoreRepository.HolidayDatesCallback;
import com.raven.fieldforce.data.FirestoreRepository.MembersCallback;
import com.raven.fieldforce.data.FirestoreRepository.UserAttendanceMapCallback;
import com.raven.fieldforce.data.FirestoreRepository.WeeklyHolidayCallback;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.LocationSummary;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class LocationSummaryFragment extends BaseDialogFragment {

    /**
     * Host activity, set in onCreateView; the organization spinner adapter and onResume rely on it
     * being a HomeActivity.
     */
    private HomeActivity activity;
    /**
     * Organization being summarized; it may come from the arguments in onActivityCreated and is
     * replaced on each spinner selection. While it is null, reloadData loads nothing.
     */
    private Organization organization;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Any instant inside the month to summarize; only its year and month matter to the day walk,
     * and it starts as now.
     */
    private Date selectedDate;
    private Spinner organizationSpinner;
    private Button dateRangeButton;
    private RecyclerView summaryRecycler;
    /**
     * Hidden when the user administers no organization.
     */
    private LinearLayout orgSpinnerLayout;
    private View rootView;
    private TextView statusText;

    /**
     * Added to organizationSpinner
     */
    private final ArrayList<Organization> organizations = new ArrayList<>();

    /**
     * Number of finished loads; the summary is built once it exceeds 3 (incremented in onSuccess of every callback)
     */
    private int pendingLoads = 0;

    /**
     * Raised by every reload. Each request keeps the value it was sent with, and its answer is
     * dropped when a later reload has raised it since.
     */
    private int loadGeneration = 0;

    /**
     * Every attendanceInfo corresponding to userId (userId is the key)
     */
    private final HashMap<String, ArrayList<AttendanceInfo>> attendanceByUser = new HashMap<>();

    /**
     * User ids of the loaded attendance
     */
    private final ArrayList<String> userIds = new ArrayList<>();

    /**
     * Shared attendance handler, reached only through the generation-checked wrapper in
     * loadAttendance. A success replaces the per-user attendance with the new map and counts one
     * finished load; an error shows the message but does not count, so the summary is not built
     * for that reload.
     */
    private UserAttendanceMapCallback attendanceCallback = new UserAttendanceMapCallback() {
        @Override
        public void onSuccess(HashMap<String, ArrayList<AttendanceInfo>> userAttendanceMap) {
            // Of the four loads, only this one stops the swipe indicator on success.
            refreshLayout.setRefreshing(false);
            userIds.clear();
            userIds.addAll(userAttendanceMap.keySet());
            attendanceByUser.clear();
            attendanceByUser.putAll(userAttendanceMap);
            pendingLoads += 1;
            onDataLoaded();
        }

        @Override
        public void onError(String error) {
            refreshLayout.setRefreshing(false);
            showToast(error);
            hideProgress();
        }
    };

    /**
     * All Summary will be saved here
     */
    private final HashMap<String, ArrayList<LocationSummary>> summariesByTeam = new HashMap<>();

    /**
     * Members of the organization or team, keyed by userId
     */
    private final HashMap<String, User> usersById = new HashMap<>();

    /**
     * Shared members handler behind the wrapper in loadAttendance; a success replaces usersById,
     * counts one load and may trigger the build.
     */
    private MembersCallback userCallback = new MembersCallback() {
        @Override
        public void onSuccess(HashMap<String, User> users) {
            // Replaced rather than merged, so each build sees only the members answer of its own
            // reload.
            usersById.clear();
            usersById.putAll(users);
            pendingLoads += 1;
            onDataLoaded();
        }

        @Override
        public void onError(String error) {
            showToast(error);
            hideProgress();
        }
    };

    /**
     * Holidays according to organization
     */
    private final ArrayList<String> holidays = AppUtils.getFridayList();

    /**
     * Date soecific holiday means "OFF" for that Date according to organization
     */
    private final ArrayList<Date> offDates = new ArrayList<>();

    /**
     * Created only when the organization list is not empty; it maps a spinner position back to its
     * Organization.
     */
    private OrganizationSpinnerAdapter organizationAdapter;

    /**
     * Created on the first showSummaries and reused by later reloads and by recreated views.
     */
    private LocationSummaryAdapter summaryAdapter;

    /**
     * Builds one user's summary for the selected month and appends it to that team's list in
     * summariesByTeam. Records are first reduced to one per calendar day: the first record seen
     * for a day is kept, and each later one only sets its attendanceOutTime. Then every day from
     * the first of the month up to the month end or today is walked, holidays are excluded, and
     * each present day is put in a band by the integer part of its locationDistance.
     */
    private void buildTeamSummary(String teamId, String userId, String userName, ArrayList<AttendanceInfo> attendanceInfoList) {
        HashMap<String, AttendanceInfo> userAttendance = new HashMap<>();
        for (AttendanceInfo attendanceInfo : attendanceInfoList) {
            Date date = attendanceInfo.serverTime;
            // A record without a server time cannot be placed on a day and is skipped.
            if (date == null)
                continue;
            String dateDescription = DateUtils.toDateKey(date);
            if (userAttendance.get(dateDescription) == null) {
                userAttendance.put(dateDescription, attendanceInfo);
            } else {
                AttendanceInfo firstRecord = userAttendance.get(dateDescription);
                // The kept record is changed in place, so the AttendanceInfo object held in
                // attendanceByUser changes too.
                firstRecord.attendanceOutTime = attendanceInfo.serverTime;
                userAttendance.put(dateDescription, firstRecord);
            }
        }
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(selectedDate);
        // Starts at local midnight on the first of the selected month; to is the first of the next
        // month, e.g. any date in March gives March 1 00:00 to April 1 00:00.
        fromDate.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), 1, 0, 0, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        Date from = fromDate.getTime();
        fromDate.add(Calendar.MONTH, 1);
        Date to = fromDate.getTime();
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        LocationSummary locationSummary = new LocationSummary();
        int totalHolidays = 0, totalOffs = 0;
        // The walk ends at the month end or once a day starts after the current time, so the
        // current day is still counted; 100 only caps the loop above any month's length.
        for (int i = 0; i < 100; i++) {
            Date date = fromCal.getTime();
            Date today = Calendar.getInstance().getTime();
            if (!date.before(to) || date.after(today)) {
                logDebug(date.toString());
                break;
            }
            boolean isHoliday = false;
            // check weekly holiday
            if (!holidays.isEmpty()) {
                // holidays must hold weekday names in the form formatDate gives for "format13".
                // Weekly holidays are checked first, so a day that is both a weekly holiday and an
                // off date counts once, as a holiday.
                String weekDay = DateUtils.formatDate(date, "format13");
                if (holidays.contains(weekDay)) {
                    isHoliday = true;
                    totalHolidays++;
                }
            }
            // if not holiday check OFF
            if (!isHoliday) {
                // offDates.contains uses Date.equals, so an off date counts only if it equals, to
                // the millisecond, the local midnight this walk produces.
                if (!offDates.isEmpty() && offDates.contains(date)) {
                    isHoliday = true;
                    totalOffs++;
                }
            }
            // Every walked day is counted, holidays included, and they are subtracted after the
            // loop. Example: walking March 1 to 10 with one weekly holiday and one off date gives
            // 10 - 2 = 8.
            locationSummary.total++;
            if (!isHoliday) {
                // A holiday is never counted as present, even when the user checked in that day.
                AttendanceInfo attendanceInfo = userAttendance.get(DateUtils.toDateKey(date));
                if (attendanceInfo != null && attendanceInfo.serverTime != null) {
                    locationSummary.present++;
                    // The cast truncates, so 50.9 falls in perfect and 80.9 in near. The bands are
                    // at most 50, 80, 100, 1000 and 2500, with everything above going to tooFar.
                    if ((int) attendanceInfo.locationDistance <= 50)
                        locationSummary.perfect += 1;
                    else if ((int) attendanceInfo.locationDistance <= 80)
                        locationSummary.near += 1;
                    else if ((int) attendanceInfo.locationDistance <= 100)
                        locationSummary.okay += 1;
                    else if ((int) attendanceInfo.locationDistance <= 1000)
                        locationSummary.notOkay += 1;
                    else if ((int) attendanceInfo.locationDistance <= 2500)
                        locationSummary.far += 1;
                    else
                        locationSummary.tooFar += 1;
                }
            }
            fromCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        int holidays = totalHolidays + totalOffs;
        // total depends only on the month, the current time and the two holiday lists, not on the
        // user, so buildSummaries can copy one user's total to other users.
        locationSummary.total = locationSummary.total - holidays;
        locationSummary.teamId = teamId;
        locationSummary.userId = userId;
        locationSummary.organizationId = organization.organizationId;
        locationSummary.userName = userName;
        ArrayList<LocationSummary> locationSummaries;
        // The team's list is created on first use; later calls for the same team append to it.
        if (summariesByTeam.get(teamId) == null) {
            locationSummaries = new ArrayList<>();
        } else {
            locationSummaries = summariesByTeam.get(teamId);
        }
        locationSummaries.add(locationSummary);
        summariesByTeam.put(teamId, locationSummaries);
    }

    /**
     * Takes no arguments; an organization can only arrive through arguments the caller sets under
     * the key "organization".
     */
    public static LocationSummaryFragment newInstance() {
        return new LocationSummaryFragment();
    }

    /**
     * Looks up views in rootView and wires the month controls and swipe refresh; each control
     * adjusts selectedDate if needed and then calls reloadData. It must run after rootView is
     * inflated.
     */
    private void bindViews() {
        orgSpinnerLayout = rootView.findViewById(R.id.organizationSpLay);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);
        dateRangeButton = rootView.findViewById(R.id.dateRange);
        ImageView previousMonth = rootView.findViewById(R.id.datePrevious);
        ImageView nextMonth = rootView.findViewById(R.id.dateNext);
        previousMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDate);
                // Calendar.add clamps the day when the previous month is shorter, e.g. March 31
                // becomes the last day of February; only the month matters later.
                calendar.add(Calendar.MONTH, -1);
                selectedDate = calendar.getTime();
                reloadData();
            }
        });
        dateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the current month; selectedDate is filled with now only if it was never
                // set.
                if (selectedDate == null) {
                    selectedDate = Calendar.getInstance().getTime();
                }
                reloadData();

            }
        });
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                Date today = calendar.getTime();
                calendar.setTime(selectedDate);
                calendar.add(Calendar.MONTH, 1);
                // The day of month is kept and the time set to midnight, and the move is refused
                // when that instant is after now. Example: with selectedDate on February 10 and
                // now March 15, March 10 00:00 is accepted; from March 10, April 10 00:00 is
                // refused.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                Date nextMonthDate = calendar.getTime();
                if (nextMonthDate.after(today)) {
                    //Cannot get future date data summary;
                    showAlert(R.string.future_date);
                    return;
                }
                selectedDate = nextMonthDate;
                reloadData();
            }
        });
        refreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        summaryRecycler = rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        summaryRecycler.setLayoutManager(layoutManager);
        statusText = rootView.findViewById(R.id.statusMessage);

        refreshLayout.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        // A swipe reloads the same month and organization.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
    }

    /**
     * Fills organizations with the entries of HomeActivity.organizations in which the stored user
     * is owner, super admin, admin or team admin, in that list's order and each at most once.
     * ownerId is compared first, so it must not be null. The spinner is shown and set up only when
     * at least one organization matches.
     */
    private void loadOrganizations() {
        organizations.clear();
        User currentUser = PreferenceStore.getUser();
        // Without a stored user the list stays empty and the spinner layout keeps its current
        // visibility.
        if (currentUser == null)
            return;
        for (Organization organization : HomeActivity.organizations) {
            if (organization.ownerId.equals(currentUser.userId)) {
                organizations.add(organization);
            } else if (organization.superAdmins != null && organization.superAdmins.contains(currentUser.userId)) {
                organizations.add(organization);
            } else if (organization.admins != null && organization.admins.contains(currentUser.userId)) {
                organizations.add(organization);
            } else if (organization.teamAdmins != null && organization.teamAdmins.contains(currentUser.userId)) {
                organizations.add(organization);
            }
        }
        if (organizations.isEmpty()) {
            orgSpinnerLayout.setVisibility(View.GONE);
        } else {
            orgSpinnerLayout.setVisibility(View.VISIBLE);
            setupOrganizationSpinner();
        }
    }

    /**
     * Android reports the initially selected item through onItemSelected after the adapter is set,
     * so this listener also starts the first load.
     */
    private void setupOrganizationSpinner() {
        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, organizations);
        organizationSpinner.setAdapter(organizationAdapter);
        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Members are cleared on each selection; the next members answer refills the map.
                usersById.clear();
                organization = organizationAdapter.getItem(position);
                reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Single entry point for every refresh. The date label is updated even when nothing can be
     * loaded.
     */
    private void reloadData() {
        String dateSummary = DateUtils.formatDate(selectedDate, "format3");
        dateRangeButton.setText(dateSummary);
        // With no organization the user administers there is nothing to load.
        if (organization == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        showProgress();
        // Reset so the counter counts only this reload's four loads; answers of an earlier reload
        // still in flight are dropped.
        this.loadGeneration++;
        this.pendingLoads = 0;
        this.attendanceByUser.clear();
        // View data according to call backs with userAttendanceMap
        loadAttendance();
        loadHolidays();
        loadOffDates();
    }

    /**
     * Chooses the scope by role: owner, super admin or admin get the organization-wide summary and
     * all members, while a team admin gets one team. Both requests go through wrappers that carry
     * this reload's generation, and an answer is forwarded to the shared callbacks only when no
     * later reload has started.
     */
    private void loadAttendance() {
        User currentUser = PreferenceStore.getUser();
        if (currentUser == null)
            return;
        int[] dateInArray = DateUtils.toDateParts(selectedDate);
        // Attendance is requested per month document, whose id is the year part followed by the
        // month part passed through AppUtils.formatTwoDigits.
        String docId = String.format("%s%s", dateInArray[0], AppUtils.formatTwoDigits(dateInArray[1]));
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        UserAttendanceMapCallback currentAttendance = new UserAttendanceMapCallback() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<AttendanceInfo>> userAttendanceMap) {
                if (generation != loadGeneration) return;
                attendanceCallback.onSuccess(userAttendanceMap);
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                attendanceCallback.onError(error);
            }
        };
        MembersCallback currentUsers = new MembersCallback() {
            @Override
            public void onSuccess(HashMap<String, User> users) {
                if (generation != loadGeneration) return;
                userCallback.onSuccess(users);
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                userCallback.onError(error);
            }
        };
        if (organization.ownerId.equals(currentUser.userId) || (organization.superAdmins != null && organization.superAdmins.contains(currentUser.userId))
                || (organization.admins != null && organization.admins.contains(currentUser.userId))) {
            repository.getOrganizationSummary(organization.organizationId, docId, currentAttendance);
            repository.getAllMembers(organization.organizationId, currentUsers);
        } else if (organization.teamAdmins != null && organization.teamAdmins.contains(currentUser.userId)) {
            String teamId = null;
            // The team chosen is the first entry of organization.teams that the user also belongs
            // to, so the organization's order decides.
            if (organization.teams != null && !organization.teams.isEmpty() && currentUser.teams != null) {
                for (String team : organization.teams) {
                    if (currentUser.teams.contains(team)) {
                        teamId = team;
                        break;
                    }
                }
            }
            // With no matching team nothing is requested: the progress is hidden and the list is
            // shown empty.
            if (teamId != null) {
                repository.getTeamSummary(organization.organizationId, teamId, docId, currentAttendance);
                repository.getTeamMembers(teamId, currentUsers);
            } else {
                // With only two loads left to arrive, the counter can never reach four, so the
                // empty map is shown here instead of waiting for the build.
                refreshLayout.setRefreshing(false);
                hideProgress();
                summariesByTeam.clear();
                showSummaries();
            }
        } else {
            // The user holds none of the roles for this organization, so nothing is requested.
            showToast(R.string.unknown_error);
            refreshLayout.setRefreshing(false);
            hideProgress();
        }
    }

    /**
     * Called after each counted success; it builds and shows only on the fourth, so all four loads
     * of the current generation must succeed. A failed load leaves the previous list on screen
     * until the next reload.
     */
    private void onDataLoaded() {
        if (this.pendingLoads > 3) {
            hideProgress();
            buildSummaries();
            showSummaries();
        }
    }

    /**
     * Rebuilds summariesByTeam from scratch in three passes. Users with attendance get a computed
     * summary; members without attendance whose first organization team already has a group get a
     * zero summary there; the remaining members get a zero summary under their first matching
     * team. Members whose own teams or the organization's teams are null are left out of the last
     * two passes.
     */
    private void buildSummaries() {
        summariesByTeam.clear();
        // Users that have no attendance in the selected month
        HashMap<String, User> userMap = new HashMap<>(usersById);

        // Users with attendance are summarized even when they are missing from the members map.
        // Their name and team come from the last record of their list, so each list must hold at
        // least one record.
        for (String userId : attendanceByUser.keySet()) {
            ArrayList<AttendanceInfo> attendanceInfoList = attendanceByUser.get(userId);
            User summaryUser = usersById.get(userId);
            if (summaryUser != null) {
                // Removed from both maps so the later passes see only members without attendance;
                // usersById therefore no longer holds every member after a build.
                usersById.remove(userId);
                userMap.remove(userId);
            }
            String userName = attendanceInfoList.get(attendanceInfoList.size() - 1).userName;
            buildTeamSummary(attendanceInfoList.get(attendanceInfoList.size() - 1).teamId, userId, userName, attendanceInfoList);
        }
        // Month total for the zero summaries; -1 means not known yet. Any computed total can be
        // reused because it is the same for every user.
        int total = -1;
        // Add users without attendance to teams that already have a summary
        Iterator<String> userIterator = userMap.keySet().iterator();
        while (userIterator.hasNext()) {
            String userId = userIterator.next();
            User user = userMap.get(userId);
            String teamId = null;
            if (organization.teams != null && user.teams != null) {
                for (String team : organization.teams) {
                    if (user.teams.contains(team)) {
                        teamId = team;
                        break;
                    }
                }
            }
            // Only teams that already hold a summary get the member here; that team's first
            // summary supplies the total and the team and organization ids.
            if (user.teams != null && user.teams.contains(teamId) && summariesByTeam.get(teamId) != null) {
                ArrayList<LocationSummary> summaries = summariesByTeam.get(teamId);
                LocationSummary summary = summaries.get(0);
                LocationSummary locationSummary = new LocationSummary();
                locationSummary.userId = user.userId;
                locationSummary.userName = user.userName;
                locationSummary.present = 0;
                locationSummary.perfect = 0;
                locationSummary.near = 0;
                locationSummary.okay = 0;
                locationSummary.notOkay = 0;
                locationSummary.far = 0;
                locationSummary.tooFar = 0;
                locationSummary.teamId = summary.teamId;
                locationSummary.organizationId = summary.organizationId;
                locationSummary.total = summary.total;
                total = summary.total;
                summaries.add(locationSummary);
                // Removal marks the member as placed so the last pass skips them; the loop walks
                // userMap, not usersById, so removing here does not disturb it.
                usersById.remove(userId);
                summariesByTeam.put(teamId, summaries);
            }
        }

        // Remaining users get a summary without attendance
        if (!usersById.isEmpty()) {
            // After the second pass this map holds only members not yet placed.
            Iterator<String> userValueIterator = usersById.keySet().iterator();
            while (userValueIterator.hasNext()) {
                String userId = userValueIterator.next();
                User user = usersById.get(userId);
                if (organization.teams != null && user.teams != null) {
                    String teamId = null;
                    for (String team : organization.teams) {
                        if (user.teams.contains(team)) {
                            teamId = team;
                            break;
                        }
                    }
                    LocationSummary summary;
                    // The month walk runs at most once here: the first user without a known total
                    // computes it, and the assignment below lets the others copy it.
                    if (total < 0) {
                        summary = createEmptySummary();
                    } else {
                        summary = new LocationSummary();
                        summary.total = total;
                    }
                    summary.userId = user.userId;
                    summary.userName = user.userName;
                    summary.present = 0;
                    summary.perfect = 0;
                    summary.near = 0;
                    summary.okay = 0;
                    summary.notOkay = 0;
                    summary.far = 0;
                    summary.tooFar = 0;
                    // teamId stays null when none of the user's teams is in organization.teams, so
                    // such users are grouped under a null key, which HashMap accepts.
                    summary.teamId = teamId;
                    summary.organizationId = organization.organizationId;
                    total = summary.total;
                    ArrayList<LocationSummary> summaries = summariesByTeam.get(teamId);
                    if (summaries == null) {
                        summaries = new ArrayList<>();
                    }
                    summaries.add(summary);
                    summariesByTeam.put(teamId, summaries);
                }
            }
        }
    }

    /**
     * Computes the same month total as buildTeamSummary without looking at attendance: days from
     * the first of the selected month up to the month end or now, minus weekly holidays and off
     * dates. All other fields of the returned summary keep their defaults for the caller to fill.
     */
    private LocationSummary createEmptySummary() {
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(selectedDate);
        fromDate.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), 1, 0, 0, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        Date from = fromDate.getTime();
        fromDate.add(Calendar.MONTH, 1);
        Date to = fromDate.getTime();
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        LocationSummary locationSummary = new LocationSummary();
        int totalHolidays = 0, totalOffs = 0, i = 0;
        for (; i < 100; i++) {
            Date date = fromCal.getTime();
            Date today = Calendar.getInstance().getTime();
            if (!date.before(to) || date.after(today)) {
                logDebug(date.toString());
                break;
            }
            boolean isHoliday = false;
            // check weekly holiday
            if (!holidays.isEmpty()) {
                String weekDay = DateUtils.formatDate(date, "format13");
                if (holidays.contains(weekDay)) {
                    isHoliday = true;
                    totalHolidays++;
                }
            }
            // if not holiday check OFF
            if (!isHoliday) {
                if (!offDates.isEmpty() && offDates.contains(date)) {
                    isHoliday = true;
                    totalOffs++;
                }
            }
            fromCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        int holidays = totalHolidays + totalOffs;
        // After the break, i equals the number of days walked, so it plays the role that the
        // running total plays in buildTeamSummary.
        locationSummary.total = i - holidays;
        return locationSummary;
    }

    /**
     * Shows one group per team from summariesByTeam's values, in HashMap order, which is
     * unspecified, and a no-data message when the map is empty. The adapter is created once and
     * afterwards given a fresh list of groups.
     */
    private void showSummaries() {
        statusText.setVisibility(View.GONE);
        if (summariesByTeam.isEmpty()) {
            statusText.setText(R.string.no_data_found);
            statusText.setVisibility(View.VISIBLE);
        }
        if (summaryAdapter == null) {
            summaryAdapter = new LocationSummaryAdapter(new ArrayList<>(summariesByTeam.values()), new LocationSummaryAdapter.OnLocationSummaryClickListener() {
                @Override
                public void onSummaryClick(View view, ArrayList<LocationSummary> summaryGroup, int position) {
                }
            });
            summaryRecycler.setAdapter(summaryAdapter);
        } else {
            // A view made again, on return from the back stack, has a list without the adapter.
            if (summaryRecycler.getAdapter() == null) {
                summaryRecycler.setAdapter(summaryAdapter);
            }
            summaryAdapter.setSummaryGroups(new ArrayList<>(summariesByTeam.values()));
            summaryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the organization's weekly holidays and keeps, in the order of AppUtils.getWeekDays,
     * each day name that appears in the answer. A null or empty answer leaves holidays empty, so
     * no weekday is excluded from the month.
     */
    private void loadHolidays() {
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        repository.getWeeklyHoliday(this.organization.organizationId, new WeeklyHolidayCallback() {
            @Override
            public void onSuccess(ArrayList<String> weeklyHolidays) {
                if (generation != loadGeneration) return;
                holidays.clear();
                pendingLoads += 1;
                if (weeklyHolidays != null && !weeklyHolidays.isEmpty()) {
                    ArrayList<String> weekdays = AppUtils.getWeekDays();
                    for (String weekDay : weekdays) {
                        if (weeklyHolidays.contains(weekDay)) {
                            holidays.add(weekDay);
                        }
                    }
                }
                onDataLoaded();
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                showToast(error);
                hideProgress();
            }
        });
    }

    /**
     * Requests the date-specific holidays of the selected month and replaces offDates with them
     * before counting the load.
     */
    private void loadOffDates() {
        FirestoreRepository repository = new FirestoreRepository();
        final int generation = loadGeneration;
        repository.getSpecificMonthHoliday(this.organization.organizationId, selectedDate, new HolidayDatesCallback() {
            @Override
            public void onSuccess(ArrayList<Date> holidays) {
                if (generation != loadGeneration) return;
                offDates.clear();
                // Here holidays is the callback parameter, which hides the weekly-holiday field;
                // it is what goes into offDates.
                offDates.addAll(holidays);
                pendingLoads += 1;
                onDataLoaded();
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                showToast(error);
                hideProgress();
            }
        });
    }

    /**
     * activity is set in onCreateView, which runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.navigationView.setCheckedItem(R.id.navDashboard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by HomeActivity.
        this.activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_location_summary, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // default selected date to current date (today)
        selectedDate = Calendar.getInstance().getTime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.location_summary);
        // An organization passed in the arguments under "organization" becomes the initial one; a
        // spinner selection replaces it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            organization = (Organization) bundle.getSerializable("organization");
        }
        // Fallback only; onCreate normally sets the date already.
        if (selectedDate == null) {
            // default selected date to current date (today)
            selectedDate = Calendar.getInstance().getTime();
        }
        // Runs after the views exist, since it changes the spinner layout's visibility and sets up
        // the spinner.
        loadOrganizations();
    }
}
