/*
 * Shows an organization's admins in a pull-to-refresh list and lets the user promote a member to
 * admin through a dialog. onActivityCreated reads the organization from the "organization"
 * argument and calls loadAdmins. loadAdmins fills the shared admin lists, redraws the list, and
 * then calls loadAddableUsers. That rebuilds the spinner candidates from all members who are not
 * admins, with a placeholder entry first. Confirming the dialog calls addAdmin, which on success
 * reloads the admins and so the candidates too. Removing an admin is refused with an alert.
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
import java.util.HashMap;

public class AdminsFragment extends BaseDialogFragment {

    private HomeActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView statusMessage;
    private RecyclerView recyclerView;
    private Dialog addAdminDialog;

    private UserAdapter adminAdapter;
    private MemberSpinnerAdapter addableUserAdapter;

    private Organization organization;

    /**
     * These lists are static, so every instance shares them and they outlive a recreated fragment.
     * A new instance clears them, so it never shows another organization's admins. The admin
     * adapter is built over this same list, so it is refilled in place rather than replaced.
     */
    private static final ArrayList<User> admins = new ArrayList<>();
    private static final ArrayList<String> adminIds = new ArrayList<>();
    /**
     * Rebuilt wholesale by each successful loadAddableUsers; index 0 holds a placeholder User with
     * only its userName set. The dialog's spinner adapter wraps this list as it stands when the
     * dialog opens.
     */
    private ArrayList<User> candidates = new ArrayList<>();
    private ArrayList<String> candidateIds = new ArrayList<>();

    public AdminsFragment() {
    }

    /**
     * Sets no arguments; without an "organization" argument the field stays null and both loads
     * return at once.
     */
    public static AdminsFragment newInstance() {
        return new AdminsFragment();
    }

    /**
     * Needs rootView, so it runs from onCreateView right after inflation.
     */
    private void initViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        statusMessage = rootView.findViewById(R.id.statusMessage);

        rootView.findViewById(R.id.addNewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAdminDialog();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.swipeRefresh1,
                R.color.swipeRefresh2,
                R.color.swipeRefresh3);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAdmins();
            }
        });
    }

    /**
     * The progress overlay is shown only while no admins are held, so a swipe refresh over a
     * filled list shows just the swipe indicator. Both callbacks stop that indicator. Success
     * refills the shared lists in place, so the adapter built over admins sees the new rows. It
     * then chains loadAddableUsers, so candidates are always filtered against the admin ids just
     * loaded.
     */
    private void loadAdmins() {
        if (organization == null || organization.organizationId == null) {
            return;
        }
        FirestoreRepository repository = new FirestoreRepository();

        if (admins.isEmpty()) {
            showLoadingProgress();
        }

        repository.getAdmins(organization.organizationId, new FirestoreRepository.AdminCallback() {
            @Override
            public void onError(String message) {
                swipeRefreshLayout.setRefreshing(false);
                hideProgress();
                showAlert(message);
            }

            @Override
            public void onSuccess(ArrayList<User> loadedAdmins, ArrayList<String> adminIds) {
                hideProgress();
                swipeRefreshLayout.setRefreshing(false);
                AdminsFragment.admins.clear();
                AdminsFragment.admins.addAll(loadedAdmins);
                AdminsFragment.adminIds.clear();
                AdminsFragment.adminIds.addAll(adminIds);
                updateAdminList();
                loadAddableUsers();
            }
        });
    }

    /**
     * The status message is hidden first and shown again only for an empty list. The adapter is
     * built once, over the shared admins list, and reads organization.organizationId when built.
     * Later calls only set it again, which makes the RecyclerView rebind every row.
     */
    private void updateAdminList() {
        statusMessage.setVisibility(View.GONE);

        if (admins.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }

        if (adminAdapter == null) {
            adminAdapter = new UserAdapter(organization.organizationId, admins, new UserAdapter.UserActionListener() {
                @Override
                public void onUserClick(User user) {
                }

                @Override
                public void onRemoveClick(User item) {
                    // Admin removal is not offered, so every remove tap ends in this alert.
                    showAlert(R.string.you_cant_remove_admin_right_now);
                }
            });
        }
        recyclerView.setAdapter(adminAdapter);
    }

    /**
     * A new Dialog is built on every tap and its views are looked up after show(). The spinner
     * gets a new adapter over candidates as they are at that moment. A candidate load that has not
     * yet answered leaves the list as the previous load left it, or empty.
     */
    private void showAddAdminDialog() {
        addAdminDialog = new Dialog(activity);
        addAdminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addAdminDialog.setContentView(R.layout.dialog_add_admin);

        Window window = addAdminDialog.getWindow();
        if (window != null) {
            // Color.TRANSPARENT clears the window background, so only the layout's own
            // background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full screen width, height of the content, centred vertically and horizontally.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        addAdminDialog.setCanceledOnTouchOutside(true);
        addAdminDialog.setCancelable(true);
        addAdminDialog.show();

        TextView title = addAdminDialog.findViewById(R.id.title);
        title.setText(R.string.add_a_new_admin);

        TextView organizationName = addAdminDialog.findViewById(R.id.organizationName);
        organizationName.setText(organization.organizationName);

        final Spinner spinner = addAdminDialog.findViewById(R.id.spinner);
        addableUserAdapter = new MemberSpinnerAdapter(organization.organizationId, candidates);
        spinner.setAdapter(addableUserAdapter);

        Button ok = addAdminDialog.findViewById(R.id.positiveButton);
        ok.setText(R.string.ok);

        Button cancel = addAdminDialog.findViewById(R.id.negativeButton);
        cancel.setText(R.string.cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User selectedUser = addableUserAdapter.getUser(spinner.getSelectedItemPosition());
                // The null checks reject the placeholder row and any member without an id, so only
                // a real member reaches addAdmin.
                if (selectedUser == null || selectedUser.userId == null) {
                    showToast(R.string.please_select_a_member);
                    return;
                }

                addAdmin(selectedUser.userId);
                // The dialog closes as soon as the request is sent. The outcome shows later,
                // through addAdmin's callbacks.
                addAdminDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAdminDialog.dismiss();
            }
        });
    }

    /**
     * An error is shown, and candidates keep whatever the previous load left in them.
     */
    private void loadAddableUsers() {
        if (organization == null || organization.organizationId == null) {
            return;
        }
        FirestoreRepository repository = new FirestoreRepository();
        repository.getAllMembers(organization.organizationId, new FirestoreRepository.MembersCallback() {
            @Override
            public void onError(String message) {
                showAlert(message);
            }

            @Override
            public void onSuccess(HashMap<String, User> users) {
                // getString needs an attached fragment, so a result that arrives after the screen
                // was left is dropped.
                if (!isAdded()) return;
                // The placeholder only needs a display name; it is inserted after filtering so it
                // cannot be dropped by the admin check.
                User selectUser = new User();
                candidates.clear();
                candidateIds.clear();

                // Ids start as every map key. Keys equal to an admin's userId are then removed.
                candidateIds.addAll(users.keySet());

                for (User user : users.values()) {
                    // contains scans adminIds linearly, so this loop costs members times admins
                    // comparisons.
                    if (adminIds.contains(user.userId)){
                        candidateIds.remove(user.userId);
                    } else {
                        candidates.add(user);
                    }
                }
                selectUser.userName = getString(R.string.please_select_a_member);
                // Index 0 makes it the spinner's default row, so the OK button rejects an
                // untouched selection.
                candidates.add(0, selectUser);
            }
        });
    }

    /**
     * On success loadAdmins runs again, and through it loadAddableUsers, so the new admin appears
     * in the list and leaves the spinner candidates.
     */
    private void addAdmin(String userId) {
        showLoadingProgress();
        FirestoreRepository repository = new FirestoreRepository();
        repository.saveAsAdmin(organization.organizationId, userId, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                loadAdmins();
            }

            @Override
            public void onError(String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        admins.clear();
        adminIds.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.showTitleRes(R.string.admins);

        Bundle bundle = getArguments();
        if (bundle != null) {
            organization = (Organization) bundle.getSerializable("organization");
        }
        loadAdmins();
        // loadAdmins answers asynchronously, so this call draws whatever the shared list holds
        // now. After onCreate cleared it, that is the empty list with its "no data" message until
        // the answer arrives.
        updateAdminList();
    }
}
