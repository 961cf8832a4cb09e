/*
 * Lists the admins of one team and lets the user make an organization member a team admin through
 * a spinner dialog. The team, organization id and organization name come from the arguments.
 * onActivityCreated then starts three independent loads: team admins from DatabaseRepository, all
 * organization members from FirestoreRepository, and designations. Admins, members and
 * designations live in static lists that each load refills in place, and the add dialog reads
 * members at the moment it opens. Adding writes through FirestoreRepository first; on success it
 * records the member under the team with DatabaseRepository and reloads the admins.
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
import com.raven.fieldforce.adapters.TeamAdminAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.DatabaseRepository;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Member;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.TeamAdmin;
import com.raven.fieldforce.models.User;

import java.util.ArrayList;
import java.util.HashMap;

public class TeamAdminFragment extends BaseDialogFragment {
    private HomeActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView statusMessage;
    private TeamAdminAdapter teamAdminAdapter;
    private Dialog addTeamAdminDialog;
    private Team team;
    /**
     * Read from the arguments. loadTeamAdmins returns at once while this or team is null.
     */
    private String organizationId;
    /**
     * Used only to label the add dialog.
     */
    private String organizationName;
    private String ownerName;
    /**
     * Static, so it is shared by every instance. A new instance clears it, so it never shows
     * another team's admins.
     */
    private static final ArrayList<TeamAdmin> teamAdmins = new ArrayList<>();

    /**
     * These three lists are public and static. They hold whatever the latest load put there, for
     * every instance and for any class that reads them. A new instance clears the members, so its
     * add dialog never offers another organization's members.
     */
    public static final ArrayList<Designation> designations = new ArrayList<>();
    public static final ArrayList<Member> members = new ArrayList<>();
    public static final ArrayList<String> memberIds = new ArrayList<>();

    public static TeamAdminFragment newInstance() {
        return new TeamAdminFragment();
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
        // designations is not cleared here, so it keeps the last loaded list until
        // loadDesignations succeeds.
        teamAdmins.clear();
        members.clear();
        memberIds.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.team_admins);
        final Bundle args = getArguments();
        if (args != null) {
            team = (Team) args.getSerializable("team");
            organizationId = args.getString("organizationId", null);
            organizationName = args.getString("organizationName", null);
            ownerName = args.getString("ownerName", null);
        }
        // Members and designations load independently of the admins. updateAdapter runs first with
        // the static admins as they stand, before any request returns.
        loadTeamAdmins();
        loadMembers();
        updateAdapter();
        loadDesignations();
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
                // A pull reloads only the admins, not the members or the designations.
                loadTeamAdmins();
            }
        });
    }

    private void loadTeamAdmins() {
        if (organizationId == null || team == null) return;

        DatabaseRepository repository = new DatabaseRepository();
       
        // The blocking progress appears only while the list is empty. Otherwise a pull to refresh
        // relies on the swipe indicator.
        if(teamAdmins.isEmpty()) {
            showLoadingProgress();
        }
        
        repository.getTeamAdmins(organizationId, team.teamId, new DatabaseRepository.TeamAdminsCallback() {
            @Override
            public void onError(int code, String error) {
                // Both indicators are cleared, since either one may be showing.
                swipeRefresh.setRefreshing(false);
                hideProgress();
                showAlert(error);
            }

            @Override
            public void onSuccess(ArrayList<TeamAdmin> admins) {
                hideProgress();
                swipeRefresh.setRefreshing(false);
                // The final static list is refilled in place because the adapter was built over
                // it.
                teamAdmins.clear();
                teamAdmins.addAll(admins);
                
                updateAdapter();
            }
        });
    }

    private void updateAdapter() {
        statusMessage.setVisibility(View.GONE);
        if(teamAdmins.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }

        // The adapter is created once, and its row click and remove callbacks do nothing. Later
        // calls only reattach it.
        if(teamAdminAdapter == null) {
            teamAdminAdapter = new TeamAdminAdapter(teamAdmins, new TeamAdminAdapter.OnTeamAdminActionListener() {
                @Override
                public void onAdminClick(TeamAdmin admin) { }

                @Override
                public void onRemoveAdmin(TeamAdmin admin) { }
            });
        }
        recyclerView.setAdapter(teamAdminAdapter);
    }

    /**
     * The dialog is rebuilt on every tap from members as they stand. members stays empty until
     * loadMembers succeeds.
     */
    private void showAddDialog() {
        addTeamAdminDialog = new Dialog(activity);
        addTeamAdminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addTeamAdminDialog.setContentView(R.layout.dialog_add_team_admin);
        final Window window = addTeamAdminDialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        // Touching outside does not close the dialog, but the back key still cancels it.
        addTeamAdminDialog.setCanceledOnTouchOutside(false);
        addTeamAdminDialog.setCancelable(true);

        addTeamAdminDialog.show();
        ((TextView)addTeamAdminDialog.findViewById(R.id.title)).setText(R.string.add_a_new_team_admin);
        ((TextView)addTeamAdminDialog.findViewById(R.id.organizationName)).setText(organizationName);
        ((TextView)addTeamAdminDialog.findViewById(R.id.teamName)).setText(team.teamName);
        final Spinner spinner = addTeamAdminDialog.findViewById(R.id.spinner);
        ArrayList<User> users = new ArrayList<>();
        // Users are taken from members in order, with the placeholder included, so spinner
        // position p is members index p.
        for (Member member : members) {
            users.add(member.user);
        }
        spinner.setAdapter(new MemberSpinnerAdapter(organizationId, users));

        final Button positiveButton = addTeamAdminDialog.findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.ok);

        final Button negativeButton = addTeamAdminDialog.findViewById(R.id.negativeButton);
        negativeButton.setText(R.string.cancel);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the "please select a member" entry.
                if (spinner.getSelectedItemPosition() <= 0) {
                    showToast(R.string.please_select_a_member);
                    return;
                }
                // The check above also stops position -1, which Spinner reports when nothing is
                // selected. Any other position maps straight into members.
                addTeamAdmin(members.get(spinner.getSelectedItemPosition()));
                addTeamAdminDialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTeamAdminDialog.dismiss();
            }
        });
    }

    private void loadDesignations() {
        DatabaseRepository repository = new DatabaseRepository();
        // Errors are ignored, and designations keeps what it last held.
        repository.getDesignations(organizationId, new DatabaseRepository.DesignationsCallback() {
            @Override
            public void onError(int code, String error) {}

            @Override
            public void onSuccess(ArrayList<Designation> designationList) {
                designations.clear();
                designations.addAll(designationList);
            }
        });
    }

    /**
     * The member becomes an admin of the team: in the organization's teamAdmins, which the role
     * checks read, and in the team's list that getTeamAdmins reads.
     */
    private void addTeamAdmin(final Member member) {
        showLoadingProgress();
        // Only a successful Firestore write leads to the team record and the reload. On error
        // nothing else is written.
        new FirestoreRepository().saveAsTeamAdmin(organizationId, member.user.userId, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // saveTeamAdmin is given no callback here, so loadTeamAdmins is issued straight
                // after it without waiting for that write to report.
                new DatabaseRepository().saveTeamAdmin(organizationId, team.teamId, member);
                loadTeamAdmins();
            }

            @Override
            public void onError(String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void loadMembers() {
        // Members arrive as a HashMap, and its values have no fixed iteration order, so the
        // spinner order can differ from one load to the next.
        new FirestoreRepository().getAllMembers(organizationId, new FirestoreRepository.MembersCallback() {
            @Override
            public void onError(String message) {
                showAlert(message);
            }

            @Override
            public void onSuccess(HashMap<String, User> users) {
                ArrayList<Member> memberList = new ArrayList<>();
                ArrayList<String> memberIdList = new ArrayList<>();
                for (User memberUser : users.values()) {
                    Member listed = new Member();
                    listed.user = memberUser;
                    // Entries read "organizationId#####designationId#####designationName".
                    if (memberUser.designations != null) {
                        for (String entry : memberUser.designations) {
                            String[] parts = entry.split("#####");
                            // Example: for organizationId org1, the entry org1#####d7#####Driver
                            // gives Driver. Entries for other organizations, or without exactly
                            // three parts, are skipped. If several entries match, the last one
                            // wins.
                            if (parts.length == 3 && parts[0].equals(organizationId)) {
                                listed.designationName = parts[2];
                            }
                        }
                    }
                    memberList.add(listed);
                    // Both lists grow in the same loop, and only memberList gets the placeholder,
                    // so memberIds index i matches members index i+1.
                    memberIdList.add(memberUser.userId);
                }
                // Placeholder entry shown first in the member list
                final Member member = new Member();
                final User user = new User();
                // The check comes after the lists are built but before getString and before the
                // static lists change. A result that arrives after the screen is left therefore
                // changes nothing.
                if (!isAdded()) return;
                user.userName = getString(R.string.please_select_a_member);
                member.user = user;
                member.designationName = getString(R.string.please_tap_here_for_desire_member_list);
                memberList.add(0,member);

                // Only the members and their ids are replaced here. A dialog already open keeps
                // the users list it built when it opened.
                members.clear();
                members.addAll(memberList);
                memberIds.clear();
                memberIds.addAll(memberIdList);
            }
        });
    }
}
