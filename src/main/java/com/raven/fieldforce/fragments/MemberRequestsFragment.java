/*
 * Shows the member add requests kept in the shared static list HomeActivity.requests and lets the
 * user accept or deny each one. fetchRequests loads the requests from FirestoreRepository and
 * refills that list in place, then updateList shows an empty-state message and binds one
 * RequestAdapter over the same list. Accepting or denying calls the repository and, on success,
 * fetches the list again; accepting also starts a sync first. The views are set up in
 * onCreateView, and that must happen before onActivityCreated starts the first fetch, because both
 * callbacks touch those views.
 */
package com.raven.fieldforce.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.RequestAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Request;

import java.util.ArrayList;

public class MemberRequestsFragment extends BaseDialogFragment {

    private View rootView;
    private HomeActivity activity;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView statusMessage;
    private RequestAdapter adapter;

    /**
     * Asks for confirmation first; only the OK button reaches the repository, and Cancel has a
     * null listener so it just closes the dialog.
     */
    private void showDenyDialog(final Request request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.deny_request);
        builder.setMessage(R.string.do_you_want_to_deny_this_member_add_request_from_this_organization);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                FirestoreRepository repository = new FirestoreRepository();
                showLoadingProgress();
                // On success the list is not edited locally; it is reloaded from the repository,
                // so the denied request disappears only when that fetch returns.
                repository.denyMemberRequest(request, new FirestoreRepository.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        fetchRequests();
                    }

                    @Override
                    public void onError(String message) {
                        hideProgress();
                        showAlert(message);
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    public static MemberRequestsFragment newInstance() {
        return new MemberRequestsFragment();
    }

    /**
     * Every lookup goes through rootView, so this must run after the layout is inflated in
     * onCreateView.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager= new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        statusMessage = (TextView)rootView.findViewById(R.id.statusMessage);

        FloatingActionButton addNewButton = (FloatingActionButton)rootView.findViewById(R.id.addNewButton);
        // The shared list layout includes an add button that this screen does not use; INVISIBLE
        // hides it but still keeps its space, unlike GONE.
        addNewButton.setVisibility(View.INVISIBLE);

        swipeRefresh.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        // A pull runs fetchRequests, and both of its callbacks stop the refresh spinner, so it
        // never stays spinning after an error.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchRequests();
            }
        });
    }

    private void updateList() {
        // The message is hidden first and shown again only for an empty list, so a refresh that
        // brings back items clears an earlier no-data message.
        statusMessage.setVisibility(View.GONE);
        if (HomeActivity.requests.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            // The adapter is built only once and holds the HomeActivity.requests list itself;
            // fetchRequests refills that same object, so this one adapter keeps seeing the current
            // contents.
            adapter = new RequestAdapter(HomeActivity.requests, new RequestAdapter.OnRequestActionListener() {
                @Override
                public void onAccept(Request request) {

                    FirestoreRepository repository = new FirestoreRepository();
                    showLoadingProgress();
                    // After an accepted request, a sync runs first and then the list is fetched
                    // again; sync gets no callback, so its outcome never reaches this screen.
                    repository.acceptMemberRequest(request, new FirestoreRepository.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            hideProgress();
                            syncRequests();
                            fetchRequests();
                        }

                        @Override
                        public void onError(String message) {
                            hideProgress();
                            showAlert(message);
                        }
                    });
                }

                @Override
                public void onDeny(Request request) {

                    showDenyDialog(request);
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    private void syncRequests() {

        // Passing null means nothing is notified when the sync finishes or fails.
        new FirestoreRepository().sync(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void fetchRequests() {

        FirestoreRepository repository = new FirestoreRepository();
        // The progress overlay appears only when nothing has been loaded yet; if items are already
        // shown, they stay visible while the fetch runs.
        if (HomeActivity.requests.isEmpty()) {
            showLoadingProgress();
        }
        repository.getRequests(new FirestoreRepository.RequestCallback() {
            @Override
            public void onError(String message) {

                swipeRefresh.setRefreshing(false);
                hideProgress();
                showAlert(message);
            }

            @Override
            public void onSuccess(ArrayList<Request> items) {

                hideProgress();
                swipeRefresh.setRefreshing(false);
                // Clearing and refilling the existing list, rather than assigning a new one, keeps
                // the adapter and HomeActivity pointing at the same object.
                HomeActivity.requests.clear();
                HomeActivity.requests.addAll(items);
                updateList();

                activity.invalidateOptionsMenu();              // reload action bar menu
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.showTitleRes(R.string.member_requests);           // HomeActivity
        // The fetch is asynchronous, so updateList here at once shows whatever the shared list
        // already holds; it runs again when the fetch succeeds.
        fetchRequests();
        updateList();
    }
}
