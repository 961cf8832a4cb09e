/*
 * Shows an organization's teams in a pull-to-refresh list and sends each row action either to the
 * host HomeActivity or to a dialog. onActivityCreated reads the organization id, organization name
 * and owner name from the arguments and calls loadTeams. loadTeams refreshes the shared
 * designations list, fetches the teams into the teams list and rebuilds the view through
 * refreshList. Adding or renaming a team goes through showTeamDialog and then saveTeam, which
 * reloads the list when the save succeeds. A team's settings are fetched once and kept in
 * teamSettingsCache until a pull-to-refresh clears it, and showSettingsChooser hands the picked
 * setting, or a new one, to openTeamSettings.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.adapters.TeamAdapter;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.models.Designation;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.models.TeamSettings;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TeamListFragment extends BaseDialogFragment {
    private HomeActivity activity;
    private View rootView;
    /**
     * Read from the fragment arguments in onActivityCreated and null when no arguments were given;
     * loadTeams does nothing while organizationId is null.
     */
    private String organizationId, organizationName, ownerName;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TeamAdapter teamAdapter;
    /**
     * Backing list handed to TeamAdapter; loads replace its contents in place, so the adapter
     * keeps seeing the same list object.
     */
    private final ArrayList<Team> teams = new ArrayList<>();
    private TextView statusMessage;
    // Team settings already fetched, keyed by team id
    private final HashMap<String, ArrayList<TeamSettings>> teamSettingsCache = new HashMap<>();
    /**
     * Holds the most recent team-name dialog; each showTeamDialog call replaces it.
     */
    private Dialog dialog;
    /**
     * Static, so it is shared across instances and with other classes. It is cleared in onCreate
     * and onDestroy, and loadDesignations refills it with a placeholder as the first entry.
     */
    public static final ArrayList<Designation> designations = new ArrayList<>();

    public static TeamListFragment newInstance() {
        return new TeamListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_common_list, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        statusMessage = rootView.findViewById(R.id.statusMessage);

        // The add button opens the settings editor for a new setting that carries only the
        // organization id, with no team set.
        rootView.findViewById(R.id.addNewButton).setOnClickListener(view -> {
            TeamSettings settings = new TeamSettings();
            settings.organizationId = organizationId;
            openTeamSettings(settings);
        });

        refreshLayout.setColorSchemeResources(R.color.swipeRefresh1, R.color.swipeRefresh2, R.color.swipeRefresh3);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the cache makes the next settings tap fetch fresh settings from the
                // repository instead of reusing earlier results.
                teamSettingsCache.clear();
                loadTeams();
            }
        });
    }

    private void loadTeams() {
        // Without an organization id nothing is fetched and the list stays as refreshList last
        // left it.
        if (organizationId == null) return;
        loadDesignations();
        FirestoreRepository repository = new FirestoreRepository();
        // The full-screen progress appears only on a first load; once teams are shown, the swipe
        // indicator is the only feedback.
        if (teams.isEmpty()) showLoadingProgress();

        repository.getTeams(organizationId, new FirestoreRepository.TeamCallback() {
            @Override
            public void onSuccess(ArrayList<Team> items) {
                hideProgress();
                refreshLayout.setRefreshing(false);
                // Replacing the contents in place keeps the list instance the adapter already
                // holds, so reattaching the adapter in refreshList shows the new teams.
                teams.clear();
                teams.addAll(items);
                refreshList();
            }

            @Override
            public void onError(String message) {
                refreshLayout.setRefreshing(false);
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void refreshList() {
        // The message is hidden first and shown again only for an empty list, so an earlier "no
        // data" message disappears once teams arrive.
        statusMessage.setVisibility(View.GONE);
        if (teams.isEmpty()) {
            statusMessage.setText(R.string.no_data_found);
            statusMessage.setVisibility(View.VISIBLE);
        }

        // The adapter is built once with the teams list and this listener; later calls only
        // reattach it and rely on the shared list for the new contents.
        if (teamAdapter == null) {
            teamAdapter = new TeamAdapter(activity, organizationName, teams, new TeamAdapter.OnTeamActionListener() {
                @Override
                public void onEditTeamName(View view, Team team, int index) {
                    showTeamDialog(team);
                }

                @Override
                public void onTeamClick(Team team) {
                    activity.showMembers(organizationId, organizationName, ownerName, team, true);
                }

                @Override
                public void onTeamSettings(View view, Team team, int index) {
                    // A team without an id can key neither the cache nor the repository query, so
                    // only an error toast is shown.
                    if (team == null || team.teamId == null) {
                        showToast(R.string.unknown_error);
                        return;
                    }

                    ArrayList<TeamSettings> cachedSettings = teamSettingsCache.get(team.teamId);
                    // An empty cached list counts as a miss and leads to a fetch.
                    if (cachedSettings != null && !cachedSettings.isEmpty()) {
                        showSettingsChooser(team.teamId, team.teamName, cachedSettings);
                    } else {
                        loadTeamSettings(team.teamId, team.teamName);
                    }
                }

                @Override
                public void onTeamAdminList(View view, Team team, int index) {
                    activity.showTeamAdmins(organizationId, organizationName, ownerName, team);
                }
            });
        }
        recyclerView.setAdapter(teamAdapter);
    }

    private void loadTeamSettings(String teamId, String teamName) {
        showLoadingProgress();

        FirestoreRepository repository = new FirestoreRepository();
        repository.getTeamSettings(organizationId, teamId, new FirestoreRepository.TeamSettingsCallback() {
            @Override
            public void onSuccess(String teamIdFromCallback, ArrayList<TeamSettings> items) {
                hideProgress();
                // A screen already left opens nothing more.
                if (!isAdded()) return;
                if (items == null || items.isEmpty()) {
                    // No settings yet: open the editor for a new one
                    TeamSettings settings = new TeamSettings();
                    // The id reported back by the repository is used both for the new setting and
                    // as the cache key.
                    settings.teamId = teamIdFromCallback;
                    settings.teamName = teamName;
                    settings.organizationId = organizationId;
                    openTeamSettings(settings);
                } else {
                    // Only non-empty results are cached, so a team with no settings is fetched
                    // again on every tap.
                    teamSettingsCache.put(teamIdFromCallback, items);
                    showSettingsChooser(teamIdFromCallback, teamName, items);
                }
            }

            @Override
            public void onError(String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void showTeamDialog(Team oldTeam) {
        // A fresh Dialog is built on each call, and the same layout serves both adding (oldTeam
        // null) and editing.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_team);

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the layout's own background show; the dialog
            // spans the full width, fits its content's height and sits centered.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        TextView title = dialog.findViewById(R.id.title);
        TextView organizationNameText = dialog.findViewById(R.id.organizationName);
        organizationNameText.setText(organizationName);
        title.setText(oldTeam != null ? R.string.edit_team_name : R.string.add_a_new_team);
        EditText input = dialog.findViewById(R.id.teamName);

        if (oldTeam != null) {
            input.setText(oldTeam.teamName);
            // Places the cursor after the prefilled name.
            input.setSelection(input.getText().toString().length());
        } else {
            input.setText("");
        }

        Button positiveButton = dialog.findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.ok);
        Button negativeButton = dialog.findViewById(R.id.negativeButton);
        negativeButton.setText(R.string.cancel);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = input.getText().toString();
                // Whitespace-only names are rejected, but an accepted name is saved untrimmed; for
                // example, "  North " is stored with its spaces.
                if (name.trim().isEmpty()) {
                    input.setError(getString(R.string.this_field_is_required));
                    return;
                }
                // When editing, the existing Team object is reused, so its other fields go to
                // saveTeam unchanged.
                Team team = oldTeam == null ? new Team() : oldTeam;
                team.organizationId = organizationId;
                team.teamName = name;
                saveTeam(team);
                // The dialog closes as soon as the save starts; the outcome is reported through
                // the save callbacks.
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * An error is shown and leaves the previous designations in place.
     */
    private void loadDesignations() {
        // Runs on every loadTeams call, so each refresh fetches the designations again.
        FirestoreRepository repository = new FirestoreRepository();

        repository.getDesignations(organizationId, new FirestoreRepository.DesignationCallback() {
            @Override
            public void onSuccess(ArrayList<Designation> items) {
                // Once the fragment is detached, getString would have no context to use, so the
                // result is dropped.
                if (!isAdded()) return;
                // Placeholder entry shown first in designation pickers
                Designation designation = new Designation();
                designation.designationName = getString(R.string.please_select_a_designation);
                // The placeholder is inserted at index 0 of the fetched list itself, before that
                // list replaces the shared one; for example, three designations become four, with
                // the prompt first.
                items.add(0, designation);
                TeamListFragment.designations.clear();
                TeamListFragment.designations.addAll(items);
            }

            @Override
            public void onError(String message) {
                showAlert(message);
            }
        });
    }

    private void openTeamSettings(TeamSettings settings) {
        activity.showTeamSettings(organizationName, settings);
    }

    private void saveTeam(Team team) {
        showLoadingProgress();

        FirestoreRepository repository = new FirestoreRepository();
        repository.saveTeam(team, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // Reloading shows the saved name or the new team; teamSettingsCache is left as it
                // is.
                loadTeams();
            }

            @Override
            public void onError(String message) {
                hideProgress();
                showAlert(message);
            }
        });
    }

    private void showSettingsChooser(final String teamId, final String teamName, final ArrayList<TeamSettings> settingsList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Team Settings");

        // One entry per existing setting plus a final "add new" entry
        String[] items = new String[settingsList.size() + 1];

        for (int i = 0; i < settingsList.size(); i++) {
            TeamSettings setting = settingsList.get(i);
            // Each entry has the location name, then the coordinates in parentheses, then an
            // optional date range and the in and out times, each on its own line.
            items[i] = setting.setLocationName + "\n" + "(" + setting.setGeoLocation.getLatitude() + ", " + setting.setGeoLocation.getLongitude() + ")";

            // The date line appears only if at least one end is set, and a missing end reads "No
            // limit"; for example, a setting with only a from date shows "<from> To No limit".
            if (setting.setFromDate != null || setting.setToDate != null) {
                if (setting.setFromDate != null && setting.setToDate != null) {
                    items[i] += "\n" + DateUtils.formatDate(setting.setFromDate, "format12");
                    items[i] += " To " + DateUtils.formatDate(setting.setToDate, "format12");
                } else if (setting.setFromDate != null) {
                    items[i] += "\n" + DateUtils.formatDate(setting.setFromDate, "format12");
                    items[i] += " To No limit";
                } else {
                    items[i] += "\nNo limit To " + DateUtils.formatDate(setting.setToDate, "format12");
                }
            }
            items[i] += "\n In Time: " + setting.inTime + ", Out Time: " + setting.outTime;
        }

        items[settingsList.size()] = "Add new Settings";

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                TeamSettings setting;
                // Indices below the list size pick an existing setting, which is then changed in
                // place; the last index creates a new one.
                if (index < settingsList.size()) {
                    setting = settingsList.get(index);
                } else {
                    setting = new TeamSettings();
                }
                // The team and organization are stamped on both existing and new settings before
                // the editor opens.
                setting.teamId = teamId;
                setting.teamName = teamName;
                setting.organizationId = organizationId;
                openTeamSettings(setting);
            }
        });

        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared static list here and in onCreate keeps one organization's
        // designations from appearing on another organization's screen.
        designations.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designations.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.showTitleRes(R.string.teams);
        final Bundle bundle = getArguments();

        if (bundle != null) {
            organizationId = bundle.getString("organizationId", null);
            organizationName = bundle.getString("organizationName", null);
            ownerName = bundle.getString("ownerName", null);
        }
        // loadTeams only starts an asynchronous fetch, so refreshList runs at once on the current,
        // possibly empty, list and may show "no data" until the fetch returns.
        loadTeams();
        refreshList();
    }
}
