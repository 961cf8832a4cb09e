/*
 * Lists the organizations held in HomeActivity's static organizations list and lets the user add
 * or rename one through a dialog. onActivityCreated either waits for HomeActivity's load listener
 * while dataLoading is set, or fetches when the list is empty, and then calls
 * updateOrganizationList. That method shows a welcome panel when the list is empty and binds an
 * adapter over the shared list. A save from the dialog goes through saveOrganization and then
 * refreshOrganizations, so the list is read again after every write. The adapter's callbacks pass
 * navigation back to HomeActivity.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.OrganizationListAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.base.LinkSpan;
import com.raven.fieldforce.base.OnLinkClickListener;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.Team;

import java.util.ArrayList;

public class OrganizationsFragment extends BaseDialogFragment {


    /**
     * Replaced on every showOrganizationDialog call; the click listeners dismiss whichever dialog
     * was opened most recently.
     */
    private Dialog dialog;
    private View rootView;
    private HomeActivity activity;
    private RecyclerView recyclerView;
    private LinearLayout messageLayout;
    private TextView welcomeText, statusText, userIdText;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton addButton;
    /**
     * Built on the first updateOrganizationList call and reused afterwards, always wrapping the
     * same HomeActivity.organizations list object.
     */
    private OrganizationListAdapter adapter;


    /**
     * When isEdit is true, existing must be non-null because its name is read straight away to
     * prefill the field. A create passes null and gets a new Organization on OK.
     */
    private void showOrganizationDialog(final boolean isEdit, final Organization existing) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_organisation);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(isEdit ? R.string.edit_organization_name : R.string.add_a_new_organization);

        final EditText nameInput = (EditText) dialog.findViewById(R.id.organizationName);
        if (isEdit) {
            nameInput.setText(existing.organizationName);
            // Puts the cursor after the last character so the user can append to the current name.
            nameInput.setSelection(nameInput.getText().toString().length());
        } else {
            nameInput.setText("");
        }


        Button positiveBtn = (Button) dialog.findViewById(R.id.positiveButton);
        positiveBtn.setText(R.string.ok);

        Button negativeBtn = (Button) dialog.findViewById(R.id.negativeButton);
        negativeBtn.setText(R.string.cancel);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                // The emptiness check uses the trimmed text, but the untrimmed text is stored. "
                // " is rejected, while " Acme " is saved with its spaces.
                if (name.trim().isEmpty()) {
                    nameInput.setError(getString(R.string.this_field_is_required));
                } else {
                    // An edit changes the passed object in place before the save is sent, so its
                    // new name is set even if the save later fails.
                    Organization organization = existing == null ? new Organization() : existing;
                    organization.organizationName = name;
                    saveOrganization(isEdit, organization);
                    // The dialog closes as soon as the asynchronous save starts;
                    // saveOrganization's progress indicator and alert report the outcome.
                    dialog.dismiss();
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public OrganizationsFragment() {
        // Required empty public constructor
    }

    public static OrganizationsFragment newInstance() {
        return new OrganizationsFragment();
    }

    /**
     * Requires rootView to be inflated and activity to be set, which onCreateView does before
     * calling this.
     */
    private void bindViews() {

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        messageLayout = (LinearLayout) rootView.findViewById(R.id.messageLay);

        welcomeText = (TextView) rootView.findViewById(R.id.welcomeMessage);
        statusText = (TextView) rootView.findViewById(R.id.statusMessage);
        userIdText = (TextView) rootView.findViewById(R.id.userId);

        userIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the uid at click time, so it always shares the user signed in at that
                // moment.
                shareUserId(activity.currentUser.getUid());
            }
        });

        addButton = (FloatingActionButton) rootView.findViewById(R.id.addNewFAB);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrganizationDialog(false, null);
            }
        });

        refreshLayout.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshOrganizations();
            }
        });


    }

    /**
     * The blocking progress indicator appears only when nothing is cached yet; with a non-empty
     * list the swipe indicator is the only feedback.
     */
    private void refreshOrganizations() {

        final FirestoreRepository repository = new FirestoreRepository();

        if (HomeActivity.organizations.isEmpty()) {
            showLoadingProgress();
        }

        repository.getUserOrganizations(new FirestoreRepository.OrganizationCallback() {

            @Override
            public void onSuccess(ArrayList<Organization> orgs) {
                hideProgress();
                // Both callbacks stop the swipe indicator, so it never keeps spinning after a
                // pull.
                refreshLayout.setRefreshing(false);
                updateOrganizationList();
            }

            @Override
            public void onError(String message) {
                refreshLayout.setRefreshing(false);
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void updateOrganizationList() {

        // Hidden first so that a list that has just become non-empty also removes the welcome
        // panel.
        messageLayout.setVisibility(View.GONE);

        if (HomeActivity.organizations.isEmpty()) {
            messageLayout.setVisibility(View.VISIBLE);
            welcomeText.setText(getString(R.string.welcome_message, activity.currentUser.getDisplayName()));
            updateStatusMessage();
            userIdText.setText(activity.currentUser.getUid());

        } else {
            boolean addOption = true;
            String userId = activity.currentUser.getUid();
            // The loop stops at the first organization whose ownerId matches the current uid,
            // because one match is enough to hide the add button.
            for (Organization org : HomeActivity.organizations) {
                if (org.ownerId.equals(userId)) {
                    // The user already owns an organization
                    addOption = false;
                    break;
                }
            }

            if (!addOption) {
                addButton.setVisibility(View.INVISIBLE);
                addButton.setOnClickListener(null);
            }
        }

        // Later calls do not rebuild the adapter; they only attach the existing one again to the
        // RecyclerView.
        if (adapter == null) {
            adapter = new OrganizationListAdapter(activity, HomeActivity.organizations, new OrganizationListAdapter.OrganizationActionListener() {
                @Override
                public void onEditClick(View view, Organization organization, int position) {
                    showOrganizationDialog(true, organization);
                }

                @Override
                public void onTeamSelected(View view, Organization organization, String teamId, boolean superAdmin, int position) {
                    // The Team sent on holds only teamId. A null id shows a generic error instead
                    // of navigating.
                    if (teamId != null) {
                        Team team = new Team();
                        team.teamId = teamId;
                        activity.showMembers(organization.organizationId, organization.organizationName, organization.ownerName, team, superAdmin);
                    } else {
                        showAlert(R.string.unknown_error);
                    }
                }

                @Override
                public void onSuperAdminsClick(View view, Organization organization, int position) {
                    activity.showSuperAdmins(organization);
                }

                @Override
                public void onAdminsClick(View view, Organization organization, int position) {
                    activity.showAdmins(organization);
                }

                @Override
                public void onTeamsClick(View view, Organization organization, int position) {
                    activity.showTeams(organization);
                }
            });
        }

        recyclerView.setAdapter(adapter);
    }

    private class TapHereListener implements OnLinkClickListener {

        @Override
        public void onLinkClick(String text, int spanId) {
            // 1 is the id given to the LinkSpan in updateStatusMessage; any other id is ignored.
            switch (spanId) {
                case 1:
                    activity.showRequestsFragment();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only called when the organization list is empty, so nOrg is 0 here and the pending-request
     * count chooses the text.
     */
    private void updateStatusMessage() {

        int nRequest = HomeActivity.requests.size();
        int nOrg = HomeActivity.organizations.size();

        if (nOrg == 0 && nRequest == 0) {
            statusText.setText(R.string.no_organization_and_no_request_message);
        } else if (nOrg == 0) {
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
            String start = getString(R.string.no_organization_but_have_request_message, nRequest);

            ssBuilder.append(start).append("\n").append("\n");


            LinkSpan.enableLinks(statusText);
            TapHereListener listener = new TapHereListener();

            String click = getString(R.string.tap_here).toUpperCase();
            ssBuilder.append(click);
            // Built with id 1, which TapHereListener maps to the requests screen.
            LinkSpan linkSpan = new LinkSpan(click, 1, true);
            linkSpan.setListener(listener);
            // pos is the length after the link text is appended. For example, 40 characters before
            // plus "TAP HERE" (8) gives pos 48 and a span over 40 to 48.
            int pos = ssBuilder.length();
            // The exclusive-exclusive flag keeps the " for action." text appended next outside the
            // clickable range.
            ssBuilder.setSpan(linkSpan, pos - click.length(), pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssBuilder.append(" ").append(getString(R.string.for_action).toLowerCase()).append(".").append("\n").append("\n").append(getString(R.string.alternatively_no_organization_yet));
            statusText.setText(ssBuilder);
        }
    }

    /**
     * A successful save re-fetches everything through refreshOrganizations, which redraws the
     * list; a failure leaves the list unchanged and shows the message.
     */
    private void saveOrganization(boolean isEdit, Organization organization) {
        final FirestoreRepository repository = new FirestoreRepository();
        showLoadingProgress();
        repository.saveOrganization(isEdit, organization, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                refreshOrganizations();
            }

            @Override
            public void onError(String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void shareUserId(String id) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        String subject = "User ID for Remote Attendance Systems";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String msg = "Please checkout my User ID, you can send me a request using this ID: " + id;
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        shareIntent.setType("text/plain");
        // Sends a plain-text ACTION_SEND intent with startActivity directly, so the system picks
        // the receiving app.
        startActivity(shareIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen's entry in the navigation drawer each time the fragment comes back to
        // the front.
        activity.navigationView.setCheckedItem(R.id.navOrganizations);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached before bindViews because the click listeners and later lifecycle methods reach
        // HomeActivity through this field.
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_organizations, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.organizations);
        // While HomeActivity is still loading, drawing is deferred to its ready callback instead
        // of reading a partly filled list.
        if (HomeActivity.dataLoading) {
            showLoadingProgress();
            activity.setLoadListener(new HomeActivity.DataReadyListener() {
                @Override
                public void onReady(boolean success) {
                    hideProgress();
                    if (!success) {
                        // A failed initial load triggers a fresh fetch, and the list is still
                        // drawn at once with whatever is cached.
                        refreshOrganizations();
                    }
                    updateOrganizationList();
                }
            });
        } else {
            if (HomeActivity.organizations.isEmpty()) {
                // The list is drawn right away, and the fetch redraws it again when it succeeds.
                refreshOrganizations();
            }
            updateOrganizationList();
        }
    }
}
