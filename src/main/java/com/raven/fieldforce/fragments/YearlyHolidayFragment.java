/*
 * Shows an organization's holidays for one year and lets owners, super admins and admins add, edit
 * and remove them. Two spinners pick the organization, from HomeActivity.organizations, and the
 * year. A selection with a valid organization loads holidays from FirestoreRepository into the
 * shared holidays list, which refreshList sorts by date and hands to the adapter. setupViews runs
 * in onCreateView and setupOrganizationSpinner in onActivityCreated. The holiday adapter is made
 * when an organization is selected, and refreshList depends on it. Adds and edits go through a
 * dialog whose date picker keeps to the selected year; the local list changes only after a save
 * succeeds, but at once on removal.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.OrganizationSpinnerAdapter;
import com.raven.fieldforce.adapters.SpinnerItemAdapter;
import com.raven.fieldforce.adapters.YearlyHolidayAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.models.YearlyHoliday;
import com.raven.fieldforce.utils.DateUtils;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class YearlyHolidayFragment extends BaseDialogFragment {

    /**
     * Marks this screen in the drawer each time the fragment resumes; activity has been set in
     * onCreateView by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.navigationView.setCheckedItem(R.id.navYearlyHoliday);
    }

    /**
     * Set in onCreateView by casting the host, so the fragment must be hosted by HomeActivity.
     */
    private HomeActivity activity;
    private View rootView;
    private Spinner organizationSpinner, yearSpinner;
    private RecyclerView recyclerView;
    private TextView messageView;
    private ProgressBar progressBar;
    private Dialog dialog;

    /**
     * Read for the current year, when the fragment is created.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Year as text. It starts at the current year in onCreate, then changes with the year spinner
     * and with each save from the dialog.
     */
    private String selectedYear = null;
    /**
     * Null until the organization spinner reports a selection.
     */
    private Organization selectedOrganization;
    private OrganizationSpinnerAdapter organizationAdapter;
    private YearlyHolidayAdapter holidayAdapter;
    /**
     * The list handed to the adapter. Loads replace its contents, saves and removals edit it, and
     * refreshList re-sorts it in place.
     */
    private ArrayList<YearlyHoliday> holidays = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_yearly_holiday, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedYear = String.valueOf(calendar.get(Calendar.YEAR));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setToolbarTitle(getString(R.string.yearly_holiday_settings));
        setupOrganizationSpinner();
    }

    public static YearlyHolidayFragment newInstance() {
        return new YearlyHolidayFragment();
    }

    private void setupViews() {

        rootView.findViewById(R.id.addNewFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index -1 with a null holiday marks a new holiday.
                showHolidayDialog(-1, null);
            }
        });

        organizationSpinner = rootView.findViewById(R.id.organizationSp);
        yearSpinner = rootView.findViewById(R.id.yearSp);

        // years from nine before to ten after the current one
        int y = calendar.get(Calendar.YEAR) - 9;
        ArrayList<String> years = new ArrayList<>();

        // For a current year Y this lists Y-9 through Y+10, twenty entries.
        for (int i = 0; i < 20; i++) {
            years.add(String.valueOf(y));
            y++;
        }

        final ArrayAdapter<String> yearAdapter = new SpinnerItemAdapter(activity, R.layout.simple_spinner_item, years);
        yearSpinner.setAdapter(yearAdapter);

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedYear = yearAdapter.getItem(position);
                // As for the organization spinner: no organization, nothing to load.
                if (selectedOrganization != null && selectedOrganization.organizationId != null) {
                    loadHolidays();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Position 9 holds the current year, since the list starts nine years earlier.
        yearSpinner.setSelection(9);


        setupRecyclerView();
    }

    private void setupRecyclerView() {
        progressBar = rootView.findViewById(R.id.progressBar);
        messageView = rootView.findViewById(R.id.message);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

    }

    private void setupOrganizationSpinner() {
        // The spinner shows the static HomeActivity.organizations list.
        organizationAdapter = new OrganizationSpinnerAdapter(activity, R.layout.simple_spinner_item, HomeActivity.organizations);
        organizationSpinner.setAdapter(organizationAdapter);
        organizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedOrganization = organizationAdapter.getItem(position);

                if (selectedOrganization != null && selectedOrganization.organizationId != null) {
                    // loadHolidays is asynchronous, so the adapter made next is in place before
                    // its result reaches refreshList. A new adapter is made on each organization
                    // selection.
                    loadHolidays();
                    setupHolidayAdapter();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void loadHolidays() {
        showLoadingProgress();
        FirestoreRepository repository = new FirestoreRepository();
        // A successful result replaces the whole list. An error only hides the progress, so
        // whatever list was shown stays.
        repository.getYearlyHolidays(selectedOrganization.organizationId, selectedYear, new FirestoreRepository.YearlyHolidayCallback() {
            @Override
            public void onSuccess(ArrayList<YearlyHoliday> yearlyHolidays) {
                hideProgress();
                holidays.clear();
                holidays.addAll(yearlyHolidays);
                refreshList();
            }

            @Override
            public void onError(String errorMessage) {
                hideProgress();
            }
        });
    }

    private void setupHolidayAdapter() {
        holidayAdapter = new YearlyHolidayAdapter(activity, new YearlyHolidayAdapter.OnHolidayMenuListener() {
            @Override
            public void onRemoveHoliday(View view, final int index, final YearlyHoliday holiday) {

                // A holiday without an id has no stored record, so it is only dropped from the
                // local list.
                if (holiday != null && holiday.holidayId != null) {
                    FirestoreRepository repository = new FirestoreRepository();
                    repository.removeYearlyHoliday(selectedOrganization.organizationId, selectedYear, holiday.holidayId);
                }

                // The row goes at once, without waiting for the remote removal to finish.
                holidays.remove(index);
                refreshList();

            }

            @Override
            public void onEditHoliday(View view, final int index, final YearlyHoliday holiday) {

                showHolidayDialog(index, holiday);
            }
        });

        recyclerView.setAdapter(holidayAdapter);
    }


    /**
     * index is the row being edited, or -1 with a null holiday for a new one. Returns without a
     * dialog when no user is stored or no organization is selected, or when the user is not the
     * owner, a super admin or an admin.
     */
    private void showHolidayDialog(final int index, final YearlyHoliday holiday) {

        final User user = PreferenceStore.getUser();
        if (user == null || selectedOrganization == null) {
            return;
        }

        boolean hasPermission = false;

        // Permission is checked in turn against the owner, then the superAdmins, then the admins;
        // null lists are skipped.
        if (selectedOrganization.ownerId.equals(user.userId)) {
            hasPermission = true;
        }

        if (!hasPermission) {
            if (selectedOrganization.superAdmins != null && selectedOrganization.superAdmins.contains(user.userId)) {
                hasPermission = true;
            }
        }
        if (!hasPermission) {
            if (selectedOrganization.admins != null && selectedOrganization.admins.contains(user.userId)) {
                hasPermission = true;
            }
        }

        if (!hasPermission) {
            showToast(R.string.you_have_no_permission_to_add_or_update_holiday);
            return;
        }


        // Kept in a field so the button listeners can dismiss it.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_yearly_holiday);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        TextView dialogTitle = dialog.findViewById(R.id.title);
        // A null holiday means a new one, which sets the add title and the save label below.
        dialogTitle.setText(holiday != null ? R.string.edit_holiday : R.string.add_a_new_holiday);

        TextView organizationName = dialog.findViewById(R.id.organizationName);
        organizationName.setText(selectedOrganization.organizationName);

        final EditText holidayNameInput = dialog.findViewById(R.id.holidayName);

        final DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        // Only days of the shown year can be picked, so the list, its saves and its removals all
        // use the one year.
        Calendar shownYear = Calendar.getInstance();
        // Bounds run from January 1 at 00:00:00 to December 31 at 23:59:59 of the selected year.
        shownYear.set(Integer.parseInt(selectedYear), Calendar.JANUARY, 1, 0, 0, 0);
        datePicker.setMinDate(shownYear.getTimeInMillis());
        shownYear.set(Integer.parseInt(selectedYear), Calendar.DECEMBER, 31, 23, 59, 59);
        datePicker.setMaxDate(shownYear.getTimeInMillis());

        if (holiday != null) {
            holidayNameInput.setText(holiday.holidayName);
            holidayNameInput.setSelection(holidayNameInput.getText().length());


            // toDateParts yields year, month and day, with the month read here as starting at 1;
            // it is lowered by one because DatePicker months start at 0.
            int[] dateParts = DateUtils.toDateParts(holiday.holidayDate);
            datePicker.updateDate(dateParts[0], dateParts[1] - 1, dateParts[2]);
        }


        final Button positiveButton = dialog.findViewById(R.id.positiveButton);
        positiveButton.setText(holiday == null ? R.string.save : R.string.update);

        Button negativeButton = dialog.findViewById(R.id.negativeButton);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name keeps the dialog open and shows an error on the field.
                if (holidayNameInput.getText().length() <= 0) {
                    holidayNameInput.setError(getString(R.string.please_insert_a_valid_holiday_name));
                    return;
                }

                // When editing, a copy is changed, so the listed holiday keeps its values until the
                // save succeeds and the copy replaces it.
                YearlyHoliday yearlyHoliday = new YearlyHoliday();

                if (holiday != null) {
                    // The copy keeps the stored holiday's id and creator; a new holiday has
                    // neither set here.
                    yearlyHoliday.holidayId = holiday.holidayId;
                    yearlyHoliday.creatorId = holiday.creatorId;
                }

                Calendar calendar = Calendar.getInstance();
                // The time is set to 00:00:00.000 local, so holidays differ only by day when
                // refreshList sorts them.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),0,0,0);
                calendar.set(Calendar.MILLISECOND, 0);

                // The picker keeps to the shown year, so the selected year stays the year of the
                // holiday's own date, which it is saved under.
                selectedYear = String.valueOf(datePicker.getYear());

                yearlyHoliday.holidayDate = calendar.getTime();
                yearlyHoliday.holidayName = holidayNameInput.getText().toString().trim();
                yearlyHoliday.organizationId = selectedOrganization.organizationId;

                // The save runs asynchronously while the dialog closes at once, so a failure is
                // shown after the dialog has gone.
                saveHoliday(index,yearlyHoliday);
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Saves under selectedYear. On success, a valid index replaces that row and any other index
     * appends. On error the local list is left as it was and the error is shown.
     */
    private void saveHoliday(final int index, final YearlyHoliday holiday) {
        FirestoreRepository repository = new FirestoreRepository();
        showLoadingProgress();

        repository.saveYearlyHoliday(holiday, selectedYear, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();

                // A new holiday arrives with index -1 and is appended; refreshList then moves it
                // into date order.
                if (index < 0 || index >= holidays.size()) {
                    holidays.add(holiday);
                } else {
                    holidays.set(index, holiday);
                }
                refreshList();
            }

            @Override
            public void onError(String errorMessage) {
                hideProgress();
                showError(errorMessage);
            }
        });
    }

    private void refreshList() {

        // Sorting in place, earliest date first, keeps the list in order after every load, save
        // and removal.
        Collections.sort(holidays, new Comparator<YearlyHoliday>() {
            @Override
            public int compare(YearlyHoliday o1, YearlyHoliday o2) {
                return o1.holidayDate.compareTo(o2.holidayDate);
            }
        });
        // Hidden here as well, since removals refresh without going through hideProgress.
        progressBar.setVisibility(View.GONE);
        if (holidays.size() > 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.no_data_found);
        }
        // Needs holidayAdapter, which exists once an organization has been selected; every path
        // that reaches here requires that selection first.
        holidayAdapter.setHolidays(holidays);
        holidayAdapter.notifyDataSetChanged();

    }
}
