/*
 * Renders one card per group of location summaries, built the same way as the attendance cards.
 * The card title comes from HomeFragment.teamCache using the first entry's teamId. Each
 * LocationSummary becomes a row showing total, present, perfect and two merged columns. The okay
 * column adds okay and near, and the not-okay column adds notOkay, far and tooFar.
 * setSummaryGroups swaps the outer list, and a tap on a card passes the tapped group and its
 * position to the listener.
 */
package com.raven.fieldforce.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.models.LocationSummary;
import com.raven.fieldforce.models.Team;

import java.util.ArrayList;

public class LocationSummaryAdapter extends RecyclerView.Adapter {

    public interface OnLocationSummaryClickListener {
        public abstract void onSummaryClick(View v, ArrayList<LocationSummary> item, int position);
    }

    class LocationSummaryViewHolder extends RecyclerView.ViewHolder {

        TextView teamNameView;
        LinearLayout attendanceLayout;

        LocationSummaryViewHolder(View view) {
            super(view);

            teamNameView = (TextView)view.findViewById(R.id.teamName);
            attendanceLayout = (LinearLayout)view.findViewById(R.id.attendanceLay);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The group is fetched when the tap happens, from whichever list the
                        // adapter holds at that moment.
                        listener.onSummaryClick(v, summaryGroups.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Each outer entry becomes one card and its inner list becomes that card's rows, so
     * getItemCount counts groups.
     */
    private ArrayList<ArrayList<LocationSummary>> summaryGroups;
    private OnLocationSummaryClickListener listener;

    public LocationSummaryAdapter(ArrayList<ArrayList<LocationSummary>> summaryGroups, OnLocationSummaryClickListener listener) {
        this.summaryGroups = summaryGroups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return summaryGroups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so a holder is only ever reused for the position it was
        // built for.
        return position;
    }

    @Override
    public LocationSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new LocationSummaryViewHolder(inflater.inflate(R.layout.row_item_dashboard_new, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LocationSummaryViewHolder) holder, position);
    }

    public void bindViewHolder(LocationSummaryViewHolder holder, int position) {

        ArrayList<LocationSummary> summaries = summaryGroups.get(position);

        // Removing the previous rows first keeps a rebind from appending a duplicate set.
        holder.attendanceLayout.removeAllViews();

        for(int i = 0; i < summaries.size(); i++) {
            LocationSummary summary = summaries.get(i);
            // The team title is taken from the first entry of the group
            if(i == 0) {
                // The lookup is keyed by the first entry's teamId, with fallback text when the
                // team or its name is missing. An empty group leaves the title unset and the card
                // without rows.
                Team team = HomeFragment.teamCache.get(summary.teamId);
                if(team != null && team.teamName != null) {
                    holder.teamNameView.setText(team.teamName);
                } else {
                    holder.teamNameView.setText("Team name not found at this moment");
                }
            }
            // Inflated with attendanceLayout for layout params but not attached; addView below
            // attaches it.
            View attendanceView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.row_item_location_summary, holder.attendanceLayout, false);

            TextView name = (TextView)attendanceView.findViewById(R.id.name);
            TextView total = (TextView)attendanceView.findViewById(R.id.total);
            TextView present = (TextView)attendanceView.findViewById(R.id.present);
            TextView perfect = (TextView)attendanceView.findViewById(R.id.perfect);
            TextView okay = (TextView)attendanceView.findViewById(R.id.okay);
            TextView notOkay = (TextView)attendanceView.findViewById(R.id.notOkay);

            name.setText(summary.userName);
            total.setText(String.valueOf(summary.total));
            present.setText(String.valueOf(summary.present));
            perfect.setText(String.valueOf(summary.perfect));
            // Merged column: with okay 2 and near 3 the cell reads 5.
            okay.setText(String.valueOf(summary.okay + summary.near));
            // Merged column: with notOkay 1, far 2 and tooFar 0 the cell reads 3.
            notOkay.setText(String.valueOf(summary.notOkay + summary.far + summary.tooFar));

            holder.attendanceLayout.addView(attendanceView);
        }
    }

    /**
     * Replaces the reference only; the caller must notify the adapter for the cards to change.
     */
    public void setSummaryGroups(ArrayList<ArrayList<LocationSummary>> summaryGroups) {
        this.summaryGroups = summaryGroups;
    }
}
