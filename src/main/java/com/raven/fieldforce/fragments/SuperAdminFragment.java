/*
 * Shows an organization's super admins in a pull-to-refresh list and lets the user promote one of
 * the organization's admins to super admin through a spinner dialog. The organization comes from
 * the "organization" argument, and onActivityCreated starts loadAdmins. When that load succeeds it
 * replaces the static super admin lists, redraws the list and then calls loadCandidates.
 * loadCandidates builds the dialog's choices from the admins minus the current super admins, so it
 * has to run after the super admin ids are refreshed. A save through addSuperAdmin ends in
 * loadAdmins again, which refreshes both the list and the candidates.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.MemberSpinnerAdapter;
import com.raven.fieldforce.adapters.UserAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;

import java.util.ArrayList;

public class SuperAdminFragment extends BaseDialogFragment {
    private HomeActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView statusMessage;
    private UserAdapter adminAdapter;

    private Dialog addAdminDialog;
    private MemberSpinnerAdapter spinnerAdapter;
    /**
     * Admins offered in the add dialog, with a hint entry first. loadCandidates rebuilds it, and
     * showAddDialog reads it at the moment the dialog opens.
     */
    private ArrayList<User> candidates = new ArrayList<>();
    /**
     * Ids of the admins who are not super admins. The hint entry adds no id here.
     */
    private ArrayList<String> candidateIds = new ArrayList<>();
    /**
     * Read from the arguments in onActivityCreated. loadAdmins and loadCandidates return at once
     * while it or its organizationId is null.
     */
    private Organization organization;
    /**
     * Static, so the last loaded list outlives this fragment and is shared by every instance. A
     * new instance clears it, so it never shows or filters by another organization's super admins.
     */
    private static final ArrayList<User> superAdminUsers = new ArrayList<>();
    private static final ArrayList<String> superAdminIds = new ArrayList<>();

    public static SuperAdminFragment newInstance() {
        return new SuperAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing before any load means the first loadAdmins finds the list empty and shows the
        // blocking progress.
        superAdminUsers.clear();
        superAdminIds.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.super_admins);
        final Bundle args = getArguments();
        if (args != null) {
            organization = (Organization) args.getSerializable("organization");
        }
        loadAdmins();
        // This runs at once against the cleared list, so the no-data message shows and the adapter
        // is attached before the request answers.
        refreshList();
    }

    private void setupViews() {
        swipeRefresh = rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        statusMessage = rootView.findViewById(R.id.statusMessage);
        rootView.findViewById(R.id.addNewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only the super admins. The candidates follow from that load's
                // success.
                loadAdmins();
            }
        });
    }

    private void loadAdmins() {
        if (organization == null || organization.organizationId == null) return;

        FirestoreRepository repository = new FirestoreRepository();
       
        // The blocking progress appears only when nothing is listed yet. With rows already on
        // screen, a pull to refresh relies on the swipe indicator instead.
        if(superAdminUsers.isEmpty()) {
            showLoadingProgress();
        }
        
        repository.getSuperAdmins(organization.organizationId, new FirestoreRepository.SuperAdminCallback() {
            @Override
            public void onError(String error) {
                // Both indicators are cleared, since either one may be showing depending on how
                // the load started.
                swipeRefresh.setRefreshing(false);
                hideProgress();
                showAlert(error);
            }

            @Override
            public void onSuccess(ArrayList<User> users, ArrayList<String> userIds) {
                hideProgress();
                swipeRefresh.setRefreshing(false);
                // The static lists are final, so they are refilled in place. The adapter was built
                // over superAdminUsers and keeps reading that same list.
                superAdminUsers.clear();
                superAdminUsers.addAll(users);
                superAdminIds.clear();
                superAdminIds.addAll(userIds);
                
                refreshList();
                // Candidates are recomputed only here, once superAdminIds holds the fresh ids they
                // are filtered against.
                loadCandidates();
            }
        });
    }

    private void refreshList() {
        statusMessage.setVisibility(View.GONE);
        // An empty result shows the message, and the adapter is still attached below.
        if(superAdminUsers.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }
        
        // The adapter is built once over the static list. Later calls only reattach it, which
        // rebinds it to the list's current contents.
        if(adminAdapter == null) {
            adminAdapter = new UserAdapter(organization.organizationId, superAdminUsers, new UserAdapter.UserActionListener() {
                @Override
                public void onUserClick(User user) {
                }

                @Override
                public void onRemoveClick(User user) {
                    // Taps on a row do nothing, and removing a super admin is refused with a
                    // message.
                    showAlert(R.string.you_cant_remove_super_admin_right_now);
                }
            });
        }
        recyclerView.setAdapter(adminAdapter);
    }
    
    /**
     * A new dialog is built on every tap. Its spinner gets whatever candidates holds at that
     * moment, which is empty until the first loadCandidates succeeds.
     */
    private void showAddDialog() {
        addAdminDialog = new Dialog(activity);
        addAdminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addAdminDialog.setContentView(R.layout.dialog_add_admin);
        final Window window = addAdminDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        addAdminDialog.setCanceledOnTouchOutside(true);
        addAdminDialog.setCancelable(true);

        addAdminDialog.show();
        ((TextView) addAdminDialog.findViewById(R.id.title)).setText(R.string.add_a_new_super_admin);
        ((TextView) addAdminDialog.findViewById(R.id.organizationName)).setText(organization.organizationName);

        final Spinner spinner = addAdminDialog.findViewById(R.id.spinner);
        // The adapter is given the candidates list itself, so a later loadCandidates refill
        // changes what an open dialog holds.
        spinnerAdapter = new MemberSpinnerAdapter(organization.organizationId, candidates);
        spinner.setAdapter(spinnerAdapter);

        final Button positiveButton = addAdminDialog.findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.ok);

        final Button negativeButton = addAdminDialog.findViewById(R.id.negativeButton);
        negativeButton.setText(R.string.cancel);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = spinnerAdapter.getUser(spinner.getSelectedItemPosition());
                // A missing user, or one without a userId, stops here with a toast and the dialog
                // stays open.
                if (user == null || user.userId == null) {
                    showToast(R.string.please_select_a_member);
                    return;
                }
                addSuperAdmin(user.userId);
                // The dialog closes as soon as the request starts. The result shows through the
                // progress indicator and, on error, an alert.
                addAdminDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAdminDialog.dismiss();
            }
        });
    }

    private void loadCandidates() {
        if (organization == null || organization.organizationId == null) return;

        FirestoreRepository repository = new FirestoreRepository();
        repository.getAdmins(organization.organizationId, new FirestoreRepository.AdminCallback() {
            @Override
            public void onError(String error) {
                showAlert(error);
            }

            @Override
            public void onSuccess(ArrayList<User> users, ArrayList<String> userIds) {
                // getString needs an attached fragment, so a result that arrives after the screen
                // was left is dropped.
                if (!isAdded()) return;
                // Placeholder entry shown first in the spinner
                User hintUser = new User();
                hintUser.userName = getString(R.string.please_select_an_admin);
                // The hint is inserted before filtering, so it passes through the loop below like
                // any other entry.
                users.add(0, hintUser);

                candidates.clear();
                candidateIds.clear();

                // Example: with superAdminIds [a] and admins A(a) and B(b), users becomes [hint,
                // A, B]. A is skipped and a is dropped from userIds, so candidates becomes [hint,
                // B] and candidateIds becomes [b].
                for (User u : users) {
                    if (superAdminIds.contains(u.userId)) {
                        // Removing from userIds does not disturb the loop, which walks users.
                        userIds.remove(u.userId);
                    } else {
                        candidates.add(u);
                    }
                }
                candidateIds.addAll(userIds);
            }
        });
    }

    private void addSuperAdmin(String userId) {
        // The progress shows until the save answers. On success, loadAdmins refreshes the list and
        // the candidates, so the new super admin drops out of the spinner.
        showLoadingProgress();
        FirestoreRepository repository = new FirestoreRepository();
        repository.saveAsSuperAdmin(organization.organizationId, userId, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                loadAdmins(); // Reload
            }

            @Override
            public void onError(String error) {
                hideProgress();
                showAlert(error);
            }
        });
    }
}
