/*
 * Shows one user's attendance for a chosen month, one row per day from the first of the month up
 * to the month's end or the current moment, whichever comes first. Picking an organization,
 * stepping the month back or forward, tapping the date button and swiping to refresh all go
 * through reload, which sends the attendance, weekly-holiday and month-holiday requests. Each
 * success fills shared fields (attendanceList, weeklyHolidays, offDates) and calls tryRender. Once
 * four successes have arrived, buildAttendanceRows merges the records with empty days and holiday
 * marks, and showAttendance hands the result to the adapter. An organization must be selected
 * before reload sends anything.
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
import com.raven.fieldforce.adapters.AttendanceAdapter;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AttendanceReportFragment extends BaseDialogFragment {

    private View rootView;
    private LinearLayout organizationLayout;
    private TextView userNameText, statusText;
    private Spinner organizationSpinner;
    private Button dateRangeButton;
    private ImageView previousDateButton, nextDateButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AttendanceAdapter attendanceAdapter;
    private OrganizationSpinnerAdapter organizationAdapter;

    private Organization organization;
    private HomeActivity activity;
    private Date selectedDate;
    /**
     * Counts successful answers in the current batch, and reload resets it to zero. tryRender
     * needs it above 3, and failures never raise it.
     */
    private int pendingRequests = 0;
    /**
     * Raised by every reload. Each request keeps the value it was sent with, and its answer is
     * dropped when a later reload has raised it since.
     */
    private int loadGeneration = 0;

    private final ArrayList<AttendanceInfo> attendanceList = new ArrayList<>();
    /**
     * Gives the order in which loadHolidays copies matching keys into weeklyHolidays.
     */
    private final ArrayList<String> dayKeys = AppUtils.getWeekDays();
    /**
     * Holds the starting list from AppUtils.getFridayList only until the first weekly-holiday
     * answer replaces it.
     */
    private final ArrayList<String> weeklyHolidays = AppUtils.getFridayList();
    /**
     * Holds the holiday dates for the selected month. Rows whose day number matches one of them
     * are marked "H".
     */
    private ArrayList<Date> offDates = new ArrayList<>();

    /**
     * Reached only through the wrapper in fetchAttendance, which filters out answers from an older
     * batch. onSuccess replaces all of attendanceList with the fetched records.
     */
    private FirestoreRepository.IndividualAttendanceCallback loadCallback = new FirestoreRepository.IndividualAttendanceCallback() {
        @Override
        public void onError(String message) {
            // Stops the spinner and tells the user. A failed fetch does not count toward rendering.
            refreshLayout.setRefreshing(false);
            showToast(message);
        }

        @Override
        public void onSuccess(ArrayList<String> ids, ArrayList<AttendanceInfo> result) {
            refreshLayout.setRefreshing(false);
            attendanceList.clear();
            attendanceList.addAll(result);
            pendingRequests += 1;
            tryRender();
        }
    };

    public static AttendanceReportFragment newInstance() {
        return new AttendanceReportFragment();
    }

    private void bindViews() {
        organizationLayout = rootView.findViewById(R.id.organizationSpLay);
        userNameText = rootView.findViewById(R.id.userName);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);
        previousDateButton = rootView.findViewById(R.id.datePrevious);
        dateRangeButton = rootView.findViewById(R.id.dateRange);
        nextDateButton = rootView.findViewById(R.id.dateNext);

        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back one calendar month. Calendar clamps the day, so the 31st of March
                // becomes the last day of February.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDate);
                calendar.add(Calendar.MONTH, -1);

                selectedDate = calendar.getTime();
                reload();
            }
        });
        dateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Jumps back to the current moment, which brings the current month into view.
                selectedDate = calendar.getTime();
                reload();
            }
        });
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                Date nowDate = calendar.getTime();
                calendar.setTime(selectedDate);
                calendar.add(Calendar.MONTH, 1);
                Date nextSelectedDate = calendar.getTime();
                // The target keeps the current day of the month, so it can land in the future. If
                // 20th of last month is selected and today is the 10th, the 20th of this month is
                // after now, an alert is shown and nothing reloads.
                if (nextSelectedDate.after(nowDate)) {
                    showAlert(R.string.future_date);
                } else {
                    selectedDate = nextSelectedDate;
                    reload();
                }
            }
        });
        refreshLayout =
                rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        recyclerView
                .setLayoutManager(layoutManager);

        statusText = rootView.findViewById(R.id.statusMessage);

        refreshLayout.setColorSchemeResources(
                R.color.swipeRefresh1,
                R.color.swipeRefresh2,
                R.color.swipeRefresh3
        );

        // A swipe starts a full new batch, not only the attendance request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

    }

    private void reload() {
        // With no organization (the user has none) there is nothing to load.
        if (organization == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // Reset before the new batch so that this batch's four successes must all arrive before
        // rendering. Answers of an earlier batch still in flight are dropped.
        loadGeneration++;
        pendingRequests = 0;
        attendanceList.clear();
        // fetchAttendance itself also calls loadOffDates, so one reload sends two month-holiday
        // requests. Together with attendance and weekly holidays, that makes the four successes
        // tryRender waits for.
        fetchAttendance();
        loadHolidays();
        loadOffDates();
    }

    /**
     * Setting the adapter makes the Spinner report its first item as selected once it is laid out.
     * That selection sets organization and starts the first reload.
     */
    private void setupOrganizationSpinner() {
        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, HomeActivity.organizations);
        organizationSpinner.setAdapter(organizationAdapter);
        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                organization = organizationAdapter.getItem(position);
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the organization passed in the arguments by matching organizationId. Any null
        // id or null item is skipped. With no match the spinner stays on its first item.
        for (int i = 0; i < HomeActivity.organizations.size(); i++) {
            Organization item = HomeActivity.organizations.get(i);
            if (organization != null && organization.organizationId != null
                    && item != null && item.organizationId != null &&
                    organization.organizationId.equals(item.organizationId)) {
                organizationSpinner.setSelection(i);
                break;
            }
        }
    }

    private void fetchAttendance() {

        // Labels the date button with the selected date before the request goes out.
        String selectedDateString = DateUtils.formatDate(selectedDate, "format3");
        dateRangeButton.setText(selectedDateString);

        int[] dateParts = DateUtils.toDateParts(selectedDate);

        // Joins the first date part with the second part as formatted by formatTwoDigits. This key
        // selects which month's attendance is requested.
        String monthYearKey = dateParts[0] + AppUtils.formatTwoDigits(dateParts[1]);
        refreshLayout.setRefreshing(true);
        loadOffDates();
        FirestoreRepository firestoreRepository = new FirestoreRepository();
        // Captures the batch number, so an answer that arrives after a newer reload is discarded.
        final int generation = loadGeneration;
        firestoreRepository.getUserIndividualAttendance(monthYearKey, organization.organizationId, new FirestoreRepository.IndividualAttendanceCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                loadCallback.onError(message);
            }

            @Override
            public void onSuccess(ArrayList<String> ids, ArrayList<AttendanceInfo> result) {
                if (generation != loadGeneration) return;
                loadCallback.onSuccess(ids, result);
            }
        });

    }

    // Renders only after the attendance, weekly holiday and both month holiday requests have returned
    private void tryRender() {
        // Above 3 means four successes. That is the point at which the attendance, weekly-holiday
        // and both month-holiday answers are all in.
        if (pendingRequests > 3) {
            buildAttendanceRows();
            showAttendance();
        }
    }

    // Builds one row per day of the selected month up to today, marking holidays with "H"
    private void buildAttendanceRows() {
        // Sets minDate to the 1st of the selected month at 00:00:00 and maxDate to the 1st of the
        // next month. The millisecond field is left as it was in selectedDate.
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
        Date minDate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        Date maxDate = cal.getTime();
        Calendar dateIterator = Calendar.getInstance();
        dateIterator.setTime(minDate);

        // Sorts the fetched records by server time so the head of the list is always the earliest
        // record. Records with a null serverTime compare as equal to anything.
        Collections.sort(attendanceList, new Comparator<AttendanceInfo>() {
            @Override
            public int compare(AttendanceInfo att1, AttendanceInfo att2) {
                if (att1.serverTime == null || att2.serverTime == null)
                    return 0;
                return att1.serverTime.compareTo(att2.serverTime);
            }
        });

        ArrayList<AttendanceInfo> attendanceWithHolidays = new ArrayList<>();
        User user = PreferenceStore.getUser();
        // With no stored user the method returns early, and showAttendance then shows the sorted
        // raw records without empty days or holiday marks.
        if (user == null) {
            return;
        }
        // A month has at most 31 days, so the date test below ends the loop before the 100-step
        // bound.
        for (int i = 0; i < 100; i++) {
            Date attendanceInDate = dateIterator.getTime();
            // Stops at the first day at or past the next month's start, or after now. Each day is
            // taken at midnight, so today's row is still included.
            if (!attendanceInDate.before(maxDate) || attendanceInDate.after(Calendar.getInstance().getTime())) {
                printLog(attendanceInDate.toString());
                break;
            }
            String type = null;

            // weeklyHolidays holds weekly-holiday day keys. The "format13" text of each date must
            // match those keys.
            if (!weeklyHolidays.isEmpty()) {
                String dayInString = DateUtils.formatDate(attendanceInDate, "format13");
                if (weeklyHolidays.contains(dayInString)) {
                    type = "H";
                }
            }
            // Day numbers are whole UTC days since the epoch, at 86,400,000 ms per day. Times of
            // 90,000,000 and 172,799,999 ms both give day 1 and so match.
            if (type == null || !offDates.isEmpty()) {
                for (Date date : offDates) {
                    if (date == null) continue;
                    long attendanceDay = attendanceInDate.getTime() / (1000 * 60 * 60 * 24);
                    long holidayDay = date.getTime() / (1000 * 60 * 60 * 24);
                    if (attendanceDay == holidayDay) {
                        type = "H";
                        break;
                    }
                }
            }

            AttendanceInfo info;

            // Merges one day at a time against the head of the sorted list. A null record, or one
            // with a null serverTime, is dropped and replaced by an empty row. A record inside the
            // day is used and removed. Any other record gives an empty row and stays at the head.
            if (attendanceList.size() > 0) {
                AttendanceInfo attendanceInfo = attendanceList.get(0);
                if (attendanceInfo == null) {
                    attendanceList.remove(0);
                    info = new AttendanceInfo();
                    info.userName = user.userName;
                    info.userId = user.userId;
                    info.serverTime = null;
                    info.deviceTime = attendanceInDate;
                    info.status = type;
                    attendanceWithHolidays.add(info);
                } else {
                    if (attendanceInfo.serverTime != null) {
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.setTime(attendanceInDate);
                        dateCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DATE), 0, 0, 0);
                        Date minOfAttendanceInDate = dateCal.getTime();

                        dateCal.add(Calendar.DATE, 1);
                        Date maxOfAttendanceInDate = dateCal.getTime();

                        // The window is from midnight up to, but not including, next midnight. A
                        // record at midnight plus 9 hours fills this day's row. A record on the
                        // next day leaves this row empty and is tested again on the next pass.
                        if (attendanceInfo.serverTime.before(minOfAttendanceInDate) || !attendanceInfo.serverTime.before(maxOfAttendanceInDate)) {
                            info = new AttendanceInfo();
                            info.userName = user.userName;
                            info.userId = user.userId;
                            info.serverTime = null;
                            info.deviceTime = attendanceInDate;
                            info.status = type;
                            attendanceWithHolidays.add(info);
                        } else {
                            // A record that is kept gets the holiday mark, or null, in its status.
                            attendanceInfo.status = type;
                            attendanceWithHolidays.add(attendanceInfo);
                            attendanceList.remove(0);
                        }
                    } else {
                        attendanceList.remove(0);
                        info = new AttendanceInfo();
                        info.userName = user.userName;
                        info.userId = user.userId;
                        info.serverTime = null;
                        info.deviceTime = attendanceInDate;
                        info.status = type;
                        attendanceWithHolidays.add(info);
                    }
                }

            } else {
                info = new AttendanceInfo();
                info.userName = user.userName;
                info.userId = user.userId;
                info.serverTime = null;
                info.deviceTime = attendanceInDate;
                info.status = type;
                attendanceWithHolidays.add(info);
            }
            dateIterator.add(Calendar.DATE, 1);
        }
        // Puts the merged rows into the same list instance the adapter was given, so the adapter
        // sees them.
        attendanceList.clear();
        attendanceList.addAll(attendanceWithHolidays);
    }

    private void showAttendance() {
        // Hides the status text first, then shows "no data" only when no rows were built.
        statusText.setVisibility(View.GONE);
        if (attendanceList.isEmpty()) {
            statusText.setText(R.string.no_data_found);
            statusText.setVisibility(View.VISIBLE);
        }
        // The adapter is created on the first render only. Later renders pass it the rebuilt list
        // and refresh it.
        if (attendanceAdapter == null) {
            attendanceAdapter = new AttendanceAdapter(attendanceList, new AttendanceAdapter.AttendanceClickListener() {
                @Override
                public void onItemClick(View view, AttendanceInfo info, int position) {
                    showWorkingProgress();

                }
            });
            recyclerView.setAdapter(attendanceAdapter);
        } else {
            // A view made again, on return from the back stack, has a list without the adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(attendanceAdapter);
            }
            attendanceAdapter.setAttendanceList(attendanceList);
            attendanceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Weekly-holiday failures only show a toast and never count toward rendering.
     */
    private void loadHolidays() {
        FirestoreRepository firestoreRepository = new FirestoreRepository();
        final int generation = loadGeneration;
        firestoreRepository.getWeeklyHoliday(organization.organizationId, new FirestoreRepository.WeeklyHolidayCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
            showToast(message);
            }

            @Override
            public void onSuccess(ArrayList<String> result) {
                if (generation != loadGeneration) return;
                weeklyHolidays.clear();
                pendingRequests += 1;
                // The old list is cleared before this check. A null or empty answer therefore
                // leaves no weekly holidays, but the answer still counts as a success.
                if (result != null && !result.isEmpty()) {
                    // Keeps only the keys found in both dayKeys and the answer, in dayKeys order.
                    for (String weekDay : dayKeys) {
                        if (result.contains(weekDay)) {
                            weeklyHolidays.add(weekDay);
                        }
                    }
                }

                tryRender();
            }
        });
    }

    private void loadOffDates() {
        FirestoreRepository firestoreRepository = new FirestoreRepository();
        final int generation = loadGeneration;
        // Requests holidays for the month of selectedDate as it stands when the call is made.
        firestoreRepository.getSpecificMonthHoliday(organization.organizationId, selectedDate, new FirestoreRepository.HolidayDatesCallback() {
            @Override
            public void onError(String message) {
                if (generation != loadGeneration) return;
                showToast(message);
            }

            @Override
            public void onSuccess(ArrayList<Date> result) {
                if (generation != loadGeneration) return;
                // Each of the two month-holiday answers in a batch replaces offDates completely.
                // Whichever arrives last is what buildAttendanceRows sees.
                offDates.clear();
                offDates.addAll(result);
                pendingRequests += 1;
                tryRender();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the dashboard entry checked in the navigation view while this screen is showing.
        activity.navigationView.setCheckedItem(R.id.navDashboard);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the host to be a HomeActivity. The cast fails in any other activity, and later
        // steps use activity for the title, the user name and the navigation view.
        this.activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_dashboard_individual, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts on the current moment, so the current month is shown first.
        selectedDate = Calendar.getInstance().getTime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.attendance_report);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The organization passed in the arguments only decides which spinner item is
            // preselected. Loading waits for the spinner's selection.
            organization = (Organization) arguments.getSerializable("organization");
        }
        userNameText.setText(activity.currentUser.getDisplayName());
        // Covers the case where onCreate did not set a date, so that bindViews' listeners and
        // fetchAttendance always have one.
        if (selectedDate == null)
            selectedDate = Calendar.getInstance().getTime();
        // Runs after the views are bound and organization is read, because the preselection loop
        // compares against it.
        setupOrganizationSpinner();
    }
}
