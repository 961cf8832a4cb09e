/*
 * Lists teams, showing each team's name with one shared subtitle, and routes taps to an
 * OnTeamActionListener. Tapping a row opens the team. Tapping its menu icon opens a popup with
 * four entries, ids 0 to 3: edit name, member list, settings and admin list. The popup is built
 * from the Context given to the constructor. It reads teams at the position captured when the icon
 * was tapped.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Team;

import java.util.ArrayList;

public class TeamAdapter extends RecyclerView.Adapter {

    /**
     * The callbacks that take a position receive the popup's anchor view and the row position as
     * it was when the menu opened.
     */
    public interface OnTeamActionListener {
        public abstract void onTeamClick(Team team);
        public abstract void onEditTeamName(View v, Team team, int position);
        public abstract void onTeamSettings(View v, Team team, int position);
        public abstract void onTeamAdminList(View v, Team team, int position);
    }

    class TeamViewHolder extends RecyclerView.ViewHolder {

        TextView teamNameView;
        TextView organizationNameView;
        ImageView popupMenuView;
        TextView locationView;

        TeamViewHolder(View view) {
            super(view);

            teamNameView = (TextView)view.findViewById(R.id.teamName);
            organizationNameView = (TextView)view.findViewById(R.id.organizationName);
            popupMenuView = (ImageView)view.findViewById(R.id.popupMenu);
            locationView = (TextView)view.findViewById(R.id.location);

            popupMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time and stays fixed for as long as that popup
                    // is open.
                    showPopupMenu(context, v, getAdapterPosition());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTeamClick(teams.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private ArrayList<Team> teams;
    private Context context;
    private OnTeamActionListener listener;
    /**
     * Text shown under every team name; it is the same for every row.
     */
    private String subtitle;

    public TeamAdapter(Context context, String subtitle, ArrayList<Team> teams, OnTeamActionListener listener) {
        this.context = context;
        this.subtitle = subtitle;
        this.teams = teams;
        this.listener = listener;
    }

    /**
     * Each entry gets its own group and an order equal to its id, so the entries appear in the
     * order they are added.
     */
    private void showPopupMenu(Context context, View anchor, int position) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);

        popupMenu.getMenu().add(0, 0, 0, context.getString(R.string.edit_team_name));
        popupMenu.getMenu().add(1, 1, 1, context.getString(R.string.member_list));
        popupMenu.getMenu().add(2, 2, 2, context.getString(R.string.team_settings));
        popupMenu.getMenu().add(3, 3, 3, context.getString(R.string.team_admin_list));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Dispatch is by item id: 0 edits the name, 2 opens settings and 3 opens the admin
                // list. Any other id, which here can only be 1, reaches the last branch.
                if (item.getItemId() == 0) {
                    if (listener != null) {
                        listener.onEditTeamName(anchor, teams.get(position), position);
                    }
                } else if (item.getItemId() == 2) {
                    if(listener != null) {
                        listener.onTeamSettings(anchor, teams.get(position), position);
                    }
                } else if(item.getItemId() == 3) {
                    if(listener != null) {
                        listener.onTeamAdminList(anchor, teams.get(position), position);
                    }
                } else {
                    // The member list entry opens the team itself
                    if (listener != null) {
                        listener.onTeamClick(teams.get(position));
                    }
                }
                // Returning true marks every entry's click as handled, even when no listener is
                // set.
                return true;
            }
        });

        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for its own position.
        return position;
    }

    @Override
    public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new TeamViewHolder(inflater.inflate(R.layout.row_item_team, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TeamViewHolder) holder, position);
    }

    public void bindViewHolder(TeamViewHolder holder, int position) {

        String teamName = teams.get(position).teamName;

        holder.teamNameView.setText(teamName);
        // organizationNameView shows the constructor's subtitle, not a value from the team.
        holder.organizationNameView.setText(subtitle);
    }
}
