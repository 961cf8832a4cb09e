/*
 * Lets the user mark which weekdays are weekly holidays for an organization picked from a spinner
 * backed by HomeActivity.organizations. Selecting an organization loads its stored holidays into
 * selectedHolidays and shows them through a SelectionAdapter over allHolidays. The checked days
 * are written back by saveHolidays when the user switches organization and when the fragment
 * pauses, only for the owner, super admins and admins, and without any callback. holidayAdapter
 * also acts as a flag: while it is null, nothing has been loaded for the current organization and
 * nothing is saved.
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.adapters.SelectionAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

public class WeeklyHolidayFragment extends BaseDialogFragment {
    private HomeActivity activity;
    private View rootView;
    private LinearLayout spinnerLayout;
    private Spinner organizationSpinner;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private SelectionAdapter holidayAdapter;
    private OrganizationSpinnerAdapter organizationAdapter;
    private Organization selectedOrganization;
    /**
     * Full weekday list from AppUtils; it sets the order in which loaded holidays are kept and
     * shown.
     */
    private final ArrayList<String> allHolidays = AppUtils.getWeekDays();
    /**
     * Starts as the Friday list from AppUtils and is replaced on each successful load.
     */
    private final ArrayList<String> selectedHolidays = AppUtils.getFridayList();

    public static WeeklyHolidayFragment newInstance() {
        return new WeeklyHolidayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_weekly_holiday, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        spinnerLayout = rootView.findViewById(R.id.organizationSpLay);
        organizationSpinner = rootView.findViewById(R.id.organizationSp);
        refreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        refreshLayout.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // As for the organization spinner: no organization, nothing to load.
                if (selectedOrganization == null || selectedOrganization.organizationId == null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                loadHolidays();
            }
        });
    }

    private void setupSpinner() {
        // The spinner shows the shared static organizations list held by HomeActivity.
        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, HomeActivity.organizations);
        organizationSpinner.setAdapter(organizationAdapter);

        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // Store the previous organization's selection before switching
                if (selectedOrganization != null) {
                    saveHolidays();
                }
                // The shown selection is the previous organization's until this one's loads, so
                // nothing is saved before then; the load attaches a new adapter to the list.
                holidayAdapter = null;
                // If getItem gives null or an organization without an id, no load starts, so
                // nothing is saved until another selection loads.
                selectedOrganization = organizationAdapter.getItem(index);
                if (selectedOrganization != null && selectedOrganization.organizationId != null) {
                    loadHolidays();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * selectedOrganization must be set first. Either outcome stops the pull-to-refresh indicator.
     * On error the shown selection stays as it was and no message appears.
     */
    private void loadHolidays() {
        showLoadingProgress();

        FirestoreRepository repository = new FirestoreRepository();

        repository.getWeeklyHoliday(selectedOrganization.organizationId, new FirestoreRepository.WeeklyHolidayCallback() {
            @Override
            public void onSuccess(ArrayList<String> items) {
                hideProgress();
                refreshLayout.setRefreshing(false);
                // Cleared even when nothing is stored, so an organization without saved holidays
                // shows no day checked instead of the Friday default.
                selectedHolidays.clear();

                if (items != null && !items.isEmpty()) {
                    // Walking allHolidays keeps its weekday order, and any stored value not found
                    // in allHolidays is ignored.
                    for (String item : allHolidays) {
                        if (items.contains(item)) {
                            selectedHolidays.add(item);
                        }
                    }
                }
                updateAdapter();
            }

            @Override
            public void onError(String message) {
                hideProgress();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The first call after an organization is selected creates and attaches the adapter; later
     * calls push the lists and rebind every row.
     */
    private void updateAdapter() {
        if (holidayAdapter == null) {
            holidayAdapter = new SelectionAdapter(allHolidays, selectedHolidays);
            recyclerView.setAdapter(holidayAdapter);
        } else {
            holidayAdapter.updateItems(allHolidays, selectedHolidays);
            holidayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skips saving when nothing was loaded for selectedOrganization, when no user is stored, or
     * when the user is not the owner, a super admin or an admin. ownerId must be non-null.
     */
    private void saveHolidays() {
        if (holidayAdapter == null) return;
        User user = PreferenceStore.getUser();
        if (user == null) return;
        // Only the owner, super admins and admins may change the holidays
        if (!selectedOrganization.ownerId.equals(user.userId) && (selectedOrganization.superAdmins == null || !selectedOrganization.superAdmins.contains(user.userId)) && (selectedOrganization.admins == null || !selectedOrganization.admins.contains(user.userId))) {
            return;
        }

        ArrayList<String> selected = holidayAdapter.getSelectedItems();
        HashMap<String, Object> dataMap = new HashMap<>();

        // Each checked day becomes a key mapped to true; unchecked days are left out of the map
        // rather than set to false.
        for (String item : selected) {
            dataMap.put(item, true);
        }

        FirestoreRepository repository = new FirestoreRepository();

        // Passing null as the callback means this save gives no progress, success or error
        // feedback.
        repository.saveWeeklyHoliday(selectedOrganization.organizationId, dataMap, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen's entry as checked in the navigation drawer each time the fragment
        // resumes.
        activity.navigationView.setCheckedItem(R.id.navWeeklyHoliday);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setToolbarTitle(getString(R.string.weekly_holiday_settings));
        // The first load comes from the spinner's selection listener set up here; nothing is
        // loaded directly in this method.
        setupSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause covers leaving the screen without switching organization; the save is
        // skipped if no adapter exists for the current organization.
        saveHolidays();
    }
}
