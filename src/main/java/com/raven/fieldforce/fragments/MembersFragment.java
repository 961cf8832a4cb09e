/*
 * Lists a team's members together with its pending membership requests, and lets permitted users
 * invite new members. onActivityCreated reads the team and organization from the arguments, draws
 * the list once, and starts asynchronous loads of members, designations and requests. The member
 * and request callbacks each refill shared lists (members, requests, memberIds) and redraw through
 * updateMemberList, so results show in whichever order they arrive. The add-member dialog searches
 * users while excluding memberIds, picks a designation from a static list kept on
 * TeamListFragment, and sends a request; a successful send reloads requests. A nested dialog
 * creates a designation and then reloads that shared list.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.hbb20.CountryCodePicker;
import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.DesignationAdapter;
import com.raven.fieldforce.adapters.MemberListAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.User;

import java.util.ArrayList;
import java.util.HashMap;

public class MembersFragment extends BaseDialogFragment{

    private HomeActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView statusMessage;
    private FloatingActionButton addButton;
    private MemberListAdapter memberAdapter;
    /**
     * Comes from the "team" argument. loadTeam may replace it in the background when its name is
     * missing.
     */
    private Team team;
    /**
     * Read from the arguments and passed to the repository calls and dialog texts. They stay null
     * when no arguments were set.
     */
    private String organizationId, organizationName, ownerName;
    /**
     * True only when the arguments say so. When false, the add button is hidden, and the value is
     * also handed to the member adapter when it is created.
     */
    private boolean canModifyMembers = false;

    /**
     * The same instance is given to the adapter on creation, so loadMembers refills it in place
     * instead of replacing it.
     */
    private final ArrayList<User> members = new ArrayList<>();
    /**
     * Rebuilt on each successful loadRequests with this team's kept requests.
     */
    private ArrayList<Request> requests = new ArrayList<>();
    /**
     * IDs of current members plus users with kept requests, passed to searchUsers so those users
     * are left out of results. The load callbacks only append to it, and it is cleared before each
     * full reload, so the same ID can appear more than once between clears.
     */
    private final ArrayList<String> memberIds = new ArrayList<>();

    /**
     * Recreated on every showAddMemberDialog call. The button listeners dismiss it through this
     * field.
     */
    private Dialog addMemberDialog;
    /**
     * Sets no argument bundle, so team, organizationId and the names stay null unless arguments
     * are set on the returned fragment before it is attached.
     */
    public static MembersFragment newInstance() {
        return new MembersFragment();
    }


    public MembersFragment(){
    }

    /**
     * Needs rootView to be inflated first. The add button opens the dialog in add mode, and
     * onActivityCreated may later remove that listener.
     */
    private void initViews(){
        swipeRefresh = rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // A vertical, non-reversed list, so the first adapter item appears at the top.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        statusMessage = rootView.findViewById(R.id.statusMessage);
        addButton = rootView.findViewById(R.id.addNewButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showAddMemberDialog(false, null);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Members and requests reload independently. Each callback redraws the list on its
                // own, in whichever order they return. Both refill memberIds, so it starts empty.
                memberIds.clear();
                loadMembers();
                loadRequests();
            }
        });
    }


    /**
     * Fetches the organization's designations and publishes them, with a placeholder first, into
     * the static list that the add-member dialog's spinner reads.
     */
    private void loadDesignations(final boolean isNewAdd) {
        new FirestoreRepository().getDesignations(organizationId, new FirestoreRepository.DesignationCallback() {

            @Override
            public void onSuccess(final ArrayList<Designation> designations) {
                // The reply can arrive after the fragment is detached. getString below needs an
                // attached fragment, so the callback stops here instead.
                if(!isAdded()){
                    return;
                }

                // Placeholder entry shown as the spinner's first item
                final Designation placeholder = new Designation();
                placeholder.designationName = getString(R.string.please_select_a_designation);

                // The placeholder sits at index 0, which the spinner listener ignores. For
                // example, three fetched designations become a four-item list with real entries at
                // positions 1 to 3.
                designations.add(0, placeholder);

                // This static list is what the add-member dialog's adapter reads. It is refilled
                // in place, and an adapter already holding the list is told of the new entries.
                TeamListFragment.designations.clear();
                TeamListFragment.designations.addAll(designations);
                if(designationAdapter != null){
                    designationAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(final String message) {
                showAlert(message);
            }
        });
    }

    /**
     * Belongs to the most recently opened add-member dialog. It is null until the first dialog
     * opens, which is why loadDesignations checks it before notifying.
     */
    private DesignationAdapter designationAdapter;
    /**
     * Reset to null on every dialog open and set only for spinner positions above 0.
     */
    private Designation selectedDesignation;
    /**
     * Reset on every dialog open and set to the first user a search returns.
     */
    private User foundUser;
    /**
     * Builds a fresh dialog on each call and wires its views. It has a designation spinner, a
     * search-type spinner that switches the input between email, phone with a country code and
     * plain text, a search button that looks up one user, and send and cancel buttons. viewOnly
     * changes the title and makes the positive button only close the dialog.
     */
    private void showAddMemberDialog(final boolean viewOnly, final User userToView) {
        addMemberDialog = new Dialog(activity);
        addMemberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addMemberDialog.setContentView(R.layout.dialog_add_member);
        final Window window = addMemberDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        addMemberDialog.setCanceledOnTouchOutside(false);
        addMemberDialog.setCancelable(true);
        addMemberDialog.show();

        ((TextView) addMemberDialog.findViewById(R.id.title)).setText(viewOnly ? R.string.view_member : R.string.add_a_new_member);
        final TextView organizationNameTv = addMemberDialog.findViewById(R.id.organizationName);
        organizationNameTv.setText(organizationName);
        final TextView teamNameTv = addMemberDialog.findViewById(R.id.teamName);
        teamNameTv.setText(team.teamName);

        final Spinner designationSp = addMemberDialog.findViewById(R.id.designationSp);
        // The adapter wraps the shared static list itself, so a later refill by loadDesignations
        // appears once notifyDataSetChanged is called.
        designationAdapter = new DesignationAdapter(activity, R.layout.simple_spinner_item, TeamListFragment.designations);
        designationSp.setAdapter(designationAdapter);

        selectedDesignation = null;
        designationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Position 0 is the placeholder, so it never becomes the selection. After a real
                // designation is picked, going back to 0 keeps the earlier choice.
                if(position != 0) {
                    selectedDesignation = designationAdapter.getItem(position);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                showAppNameToast();
            }
        });

        final ImageView addDesignationBtn = addMemberDialog.findViewById(R.id.addDesignationBtn);
        addDesignationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showAddDesignationDialog();
            }
        });

        final Spinner searchTypeSp = addMemberDialog.findViewById(R.id.searchTypeSp);

        final CountryCodePicker countryCodePicker = addMemberDialog.findViewById(R.id.countryCodePicker);
        final EditText searchView = addMemberDialog.findViewById(R.id.searchView);

        searchTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Position 0 means email, 1 means phone with the country-code picker, and anything
                // else means plain text. The search button uses the same indices to choose its
                // validation and the searchType sent to the repository.
                if(position == 0){
                    countryCodePicker.setVisibility(View.GONE);
                    searchView.setHint(R.string.type_here_to_search_user);
                    searchView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                else if(position == 1){
                    countryCodePicker.setVisibility(View.VISIBLE);
                    // Binds the picker to the field so that getFullNumberWithPlus can join the
                    // chosen country code to the typed digits.
                    countryCodePicker.registerCarrierNumberEditText(searchView);
                    searchView.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                else{
                    countryCodePicker.setVisibility(View.GONE);
                    searchView.setHint(R.string.type_here_to_search_user);
                    searchView.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Each switch of type clears the text, so input typed under one mode is never
                // validated under another.
                searchView.setText("");
                searchView.setSelection(searchView.getText().length());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                showAppNameToast();
            }
        });

        searchTypeSp.setSelection(0);

        final TextView memberSearchStatus = addMemberDialog.findViewById(R.id.memberSearchStatus);
        final ImageButton searchBtn = addMemberDialog.findViewById(R.id.searchButton);
        final ProgressBar progressBar = addMemberDialog.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        final LinearLayout memberLay = addMemberDialog.findViewById(R.id.memberLay);
        memberLay.setVisibility(View.GONE);
        final ImageView userPic = addMemberDialog.findViewById(R.id.userPic);
        final TextView userName = addMemberDialog.findViewById(R.id.userName);
        final TextView userEmail = addMemberDialog.findViewById(R.id.userEmail);
        final TextView userPhoneNumber = addMemberDialog.findViewById(R.id.userPhoneNumber);

        final Button dialogButton = addMemberDialog.findViewById(R.id.positiveButton);
        // Stays disabled until a search returns a user.
        dialogButton.setEnabled(false);
        dialogButton.setText(R.string.send_request);
        final Button cancelButton = addMemberDialog.findViewById(R.id.negativeButton);
        cancelButton.setEnabled(true);
        final Button deleteButton = addMemberDialog.findViewById(R.id.neutralButton);
        // This dialog only hides the delete button and never shows it.
        deleteButton.setVisibility(View.GONE);

        foundUser = null;
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String textContent = searchView.getText().toString().trim();
                // At least four trimmed characters are required, and the isEmpty test is covered
                // by the length test. "abc" stops here and "abcd" goes on to validation.
                if(textContent.isEmpty() || textContent.length() < 4){
                    memberSearchStatus.setText(R.string.please_insert_minimum_three_character);
                    return;
                }
                final int searchType = searchTypeSp.getSelectedItemPosition();
                String stringToSearch = textContent;
                if(searchType == 0) {
                    // Email mode checks the raw trimmed text against the platform email pattern.
                    // The plain-text mode gets no check beyond the length test.
                    if(!Patterns.EMAIL_ADDRESS.matcher(textContent).matches()){
                        memberSearchStatus.setText(R.string.please_insert_valid_email_address);
                        return;
                    }
                }
                else if(searchType == 1){
                    // Phone mode searches the picker's full number rather than the raw text. For
                    // example, country code 1 with typed 5550100 gives "+15550100", and that
                    // joined string is what the phone pattern checks.
                    stringToSearch = countryCodePicker.getFullNumberWithPlus();
                    if(!Patterns.PHONE.matcher(stringToSearch).matches()){
                        memberSearchStatus.setText(R.string.please_insert_valid_phone_number);
                        return;
                    }
                }


                final FirestoreRepository firebaseHelper = new FirestoreRepository();
                // The search button is hidden while the lookup runs so it can't be pressed again.
                // Both callbacks restore it and hide the progress bar.
                searchBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Existing members and pending invitees are excluded from the search
                firebaseHelper.searchUsers(searchType, stringToSearch, memberIds, new FirestoreRepository.UserSearchCallback() {

                    @Override
                    public void onSuccess(final ArrayList<User> users) {
                        searchBtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Only the first result is used. A null list, an empty list or a null
                        // first element all count as not found and show the hint for the current
                        // search type.
                        if(users == null || users.isEmpty() || users.get(0) == null) {
                            memberLay.setVisibility(View.GONE);
                            memberSearchStatus.setVisibility(View.VISIBLE);
                            if(searchType == 0) {
                                memberSearchStatus.setText(R.string.please_insert_valid_email_address);
                            }
                            else if(searchType == 1) {
                                memberSearchStatus.setText(R.string.please_insert_valid_phone_number);
                            }
                            else{
                                memberSearchStatus.setText(R.string.please_insert_valid_user_id);
                            }

                            // foundUser keeps any earlier hit, but the disabled button stops it
                            // from being sent.
                            dialogButton.setEnabled(false);
                        }
                        else{
                            dialogButton.setEnabled(true);
                            memberSearchStatus.setVisibility(View.GONE);
                            foundUser = users.get(0);
                            memberLay.setVisibility(View.VISIBLE);
                            userName.setText(foundUser.userName);
                            // The phone and email rows only appear when the found user has a
                            // non-empty value for them.
                            if(foundUser.userPhoneNumber != null && !foundUser.userPhoneNumber.isEmpty()){
                                userPhoneNumber.setVisibility(View.VISIBLE);
                                userPhoneNumber.setText(foundUser.userPhoneNumber);
                            }
                            else{
                                userPhoneNumber.setVisibility(View.GONE);
                            }

                            if(foundUser.userEmail != null && !foundUser.userEmail.isEmpty()){
                                userEmail.setVisibility(View.VISIBLE);
                                userEmail.setText(foundUser.userEmail);
                            }
                            else{
                                userEmail.setVisibility(View.GONE);
                            }

                        }
                    }

                    @Override
                    public void onError(final String message) {
                        searchBtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        memberSearchStatus.setVisibility(View.VISIBLE);
                        memberSearchStatus.setText(message);
                    }
                });
            }
        });

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In view mode the button only closes the dialog. In add mode a real designation
                // with an ID and a found user with an ID are both required before anything is
                // sent.
                if(viewOnly){
                    addMemberDialog.dismiss();
                    return;
                }
                if(selectedDesignation == null || selectedDesignation.designationId == null){
                    showToast(R.string.please_select_a_designation);
                    return;
                }
                if(foundUser == null || foundUser.userId == null){
                    showToast(R.string.invalid_user);
                    return;
                }
                // The dialog closes at once, and the outcome arrives later through
                // sendMemberRequest's callbacks.
                sendMemberRequest(selectedDesignation.designationId, selectedDesignation.designationName, foundUser);
                addMemberDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addMemberDialog.dismiss();
            }
        });
    }

    /**
     * Redraws from members and requests, showing the empty message only when both are empty. The
     * first call creates the adapter with members, organizationId and canModifyMembers as they are
     * at that moment. Later calls push members, and requests only when non-empty, then refresh the
     * whole list.
     */
    private void updateMemberList(){
        statusMessage.setVisibility(View.GONE);
        if(members.isEmpty() && requests.isEmpty()){
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }
        if(memberAdapter == null){
            memberAdapter = new MemberListAdapter(activity, organizationId, members, canModifyMembers, new MemberListAdapter.MemberActionListener() {
                @Override
                public void onRemoveClick(final View view, final User user, final Request request, final int position) {
                    showAlert(R.string.you_cant_remove_member_right_now);
                }

                @Override
                public void onResendClick(final Request request) {
                    // A request without an ID can't be resent, so the click is ignored.
                    if(request == null || request.requestId == null){
                        return;
                    }
                    sendRequestAgain(request.requestId);
                }

                @Override
                public void onDetailsClick(final User user, final Request request) {
                    showAlert(R.string.working_progress);
                }
            });
            recyclerView.setAdapter(memberAdapter);
        }
        else{
            memberAdapter.setUsers(members);
            if(!requests.isEmpty()){
                memberAdapter.setRequests(requests);
            }
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing unless there is an organization ID, a team and a team ID.
     */
    private void loadMembers() {

        if(organizationId == null || team == null || team.teamId == null){
            return;
        }

        // A missing or blank team name starts loadTeam, which replaces team in the background. The
        // member query below still uses the current team's ID.
        if(team.teamName == null || team.teamName.trim().isEmpty()){
            loadTeam(organizationId, team.teamId);
        }

        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        // The loading overlay only shows while the list is still empty. Later reloads rely on the
        // swipe spinner, which both callbacks stop.
        if(members.isEmpty()){
            showLoadingProgress();
        }
        firebaseHelper.getTeamMembers(team.teamId, new FirestoreRepository.MembersCallback() {
            @Override
            public void onSuccess(final HashMap<String, User> teamMembers) {
                hideProgress();
                swipeRefresh.setRefreshing(false);
                // members is refilled in place because the adapter holds this instance. memberIds
                // is only appended, which relies on the clear done before each full reload.
                members.clear();
                members.addAll(teamMembers.values());
                memberIds.addAll(teamMembers.keySet());
                updateMemberList();
            }

            @Override
            public void onError(final String message) {
                swipeRefresh.setRefreshing(false);
                hideProgress();
                showAlert(message);
            }
        });
    }

    /**
     * The dialog object is built once and then reused. Each call shows it again and re-attaches
     * the listeners, and the input field is not cleared, so text from the last use stays.
     */
    private void showAddDesignationDialog() {
        if(addDesignationDialog == null){
            addDesignationDialog = new Dialog(activity);
            addDesignationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addDesignationDialog.setContentView(R.layout.dialog_add_designation);
            final Window window = addDesignationDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }

            addDesignationDialog.setCanceledOnTouchOutside(false);
            addDesignationDialog.setCancelable(true);

        }
        addDesignationDialog.show();

        ((TextView) addDesignationDialog.findViewById(R.id.title)).setText(R.string.add_new_designation);
        ((TextView) addDesignationDialog.findViewById(R.id.organizationName)).setText("Organization name: "+ organizationName);

        final EditText designationInput = addDesignationDialog.findViewById(R.id.addDesignation);

        final Button dialogButton = addDesignationDialog.findViewById(R.id.positiveButton);
        final Button cancelButton = addDesignationDialog.findViewById(R.id.negativeButton);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog closes before the save returns, and addDesignation's callbacks report
                // the result.
                addDesignation(designationInput.getText().toString());
                addDesignationDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addDesignationDialog.dismiss();
            }
        });
    }

    private Dialog addDesignationDialog;
    /**
     * Fetches the organization's requests for this team and keeps the pending ones. It skips a
     * request that has no target user or team, targets the signed-in user, or has approvalStatus
     * equal to 1. Kept requests for this team are listed, and every kept target ID goes into
     * memberIds, even when its teamId differs, so those users are excluded from search.
     */
    private void loadRequests(){
        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        firebaseHelper.getRequestMembers(organizationId, team.teamId, new FirestoreRepository.RequestMembersCallback() {
            @Override
            public void onSuccess(final QuerySnapshot queryDocumentSnapshots) {

                if(!isAdded()){
                    return;
                }

                hideProgress();

                // Recorded before the clear so that going from some requests to none still
                // redraws. For example, 2 before and 0 now redraws, while 0 before and 0 now only
                // shows a toast.
                final boolean hadRequestsBefore = requests.size() > 0;
                requests.clear();
                for (final QueryDocumentSnapshot document : queryDocumentSnapshots) {
                    final Request request = document.toObject(Request.class);
                    if (request.requestedToUserId == null ||
                        request.requestedToUserId.equals(activity.currentUser.getUid()) ||
                        request.approvalStatus == 1 ||
                        request.teamId == null
                    ){
                        continue;
                    }
                    if(request.teamId.equals(team.teamId)) {
                        requests.add(request);
                    }
                    // Runs for every kept request, including those for another team.
                    memberIds.add(request.requestedToUserId);
                }

                if(hadRequestsBefore || !requests.isEmpty()){
                    updateMemberList();
                }
                else{
                    showAppNameToast();
                }
            }

            @Override
            public void onError(final String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    /**
     * Replaces team with the first match. An error or an empty result leaves the current team as
     * it is, and the toolbar title is not touched here.
     */
    private void loadTeam(final String organizationId, final String teamId){
        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        firebaseHelper.getTeams(organizationId, teamId, new FirestoreRepository.TeamCallback() {
            @Override
            public void onSuccess(final ArrayList<Team> teams) {
               if(teams != null && !teams.isEmpty()){
                   team = teams.get(0);
               }
            }

            @Override
            public void onError(final String message) {
            }
        });
    }

    /**
     * Shows progress and submits the invitation. On success it reloads requests, and that callback
     * hides the progress and redraws; on error this method hides the progress itself.
     */
    private void sendMemberRequest(final String designationId, final String designationName, final User user){
        showLoadingProgress();

        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        firebaseHelper.requestMember(false, organizationId, organizationName, ownerName, team.teamId, team.teamName, designationId, designationName, user, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                // memberIds is not cleared first, so the reload appends the new target on top of
                // the IDs already there.
                loadRequests();
                showToast(R.string.request_submitted_successfully);
            }

            @Override
            public void onError(final String message) {
                hideProgress();
                showAlert(message);
            }
        });

    }

    /**
     * Same flow as sendMemberRequest, but for an existing request ID. The reload afterwards
     * refreshes the request rows.
     */
    private void sendRequestAgain(final String requestId){
        showLoadingProgress();

        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        firebaseHelper.resendMemberRequest(requestId, new FirestoreRepository.CompletionCallback() {
            @Override

            public void onSuccess() {
                loadRequests();
                showToast(R.string.request_submitted_successfully_again);
            }

            @Override
            public void onError(final String message) {
                hideProgress();
                showAlert(message);
            }
        });

    }

    /**
     * Saves a designation with the typed name under this organization. On success it reloads the
     * shared designation list, so an open add-member spinner gains the new entry through
     * notifyDataSetChanged.
     */
    private void addDesignation(final String name) {
        showLoadingProgress();

        final FirestoreRepository firebaseHelper = new FirestoreRepository();
        final Designation designation = new Designation();
        designation.designationName = name;
        designation.organizationId = organizationId;
        firebaseHelper.saveDesignation(false, designation, new FirestoreRepository.CompletionCallback() {
            @Override

            public void onSuccess() {
                hideProgress();
                loadDesignations(true);
            }

            @Override
            public void onError(final String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast assumes the host is a HomeActivity. Every later use of activity, including
        // currentUser in loadRequests, depends on it.
        activity = (HomeActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after onCreateView, so the views already exist. It reads the arguments before any load
     * because every load needs team or organizationId.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        activity.showTitleRes(R.string.members);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // team is read as a Serializable, and a missing key leaves it null.
            team = (Team) bundle.getSerializable("team");
            organizationId = bundle.getString("organizationId", null);
            organizationName = bundle.getString("organizationName", null);
            ownerName = bundle.getString("ownerName", null);
            canModifyMembers = bundle.getBoolean("hasPermissionToModifyMembers", false);
            if(team != null && team.teamName != null){
                // The title becomes the members string with the team name in parentheses, e.g. "
                // (North)" appended for a team named North.
                activity.setToolbarTitle(getString(R.string.members) + " (" + team.teamName + ")");
            }
        }

        // Without permission the button is hidden with INVISIBLE, so it still takes up space. Its
        // listener is removed as well, so it can't open the dialog.
        if(!canModifyMembers){
            addButton.setVisibility(View.INVISIBLE);
            addButton.setOnClickListener(null);
        }

        // memberIds is cleared here and on a refresh. loadMembers and loadRequests both append to
        // it.
        memberIds.clear();
        loadMembers();
        // Runs before any load returns, so the adapter exists right away and the empty message may
        // show until results arrive.
        updateMemberList();

        // Designations load independently, so a dialog opened early shows whatever the static list
        // holds at that time.
        loadDesignations(false);
        loadRequests();
    }
}
