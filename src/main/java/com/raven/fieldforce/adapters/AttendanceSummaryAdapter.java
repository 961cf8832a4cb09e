/*
 * Renders one card per group of attendance summaries. Each card shows a team title looked up in
 * HomeFragment.teamCache and one inflated row per Summary, with its total, present, absent, late
 * and other counts. The adapter holds the outer list by reference, and setSummaryGroups replaces
 * it. A tap on a card hands the listener that card's whole group and its adapter position.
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
import com.raven.fieldforce.models.Summary;
import com.raven.fieldforce.models.Team;

import java.util.ArrayList;

public class AttendanceSummaryAdapter extends RecyclerView.Adapter {

    /**
     * Receives the tapped card's view, the complete group of summaries behind that card, and its
     * adapter position.
     */
    public interface OnSummaryClickListener {
        public abstract void onSummaryClick(View v, ArrayList<Summary> item, int position);
    }

    class SummaryViewHolder extends RecyclerView.ViewHolder {

        TextView teamNameView;
        LinearLayout attendanceLayout;

        SummaryViewHolder(View view) {
            super(view);

            teamNameView = (TextView)view.findViewById(R.id.teamName);
            attendanceLayout = (LinearLayout)view.findViewById(R.id.attendanceLay);

            // The group is read from summaryGroups when the tap happens, not at bind time, so it
            // comes from whatever list the adapter holds at that moment.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSummaryClick(v, summaryGroups.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

        }
    }

    /**
     * Each outer entry becomes one card and its inner list becomes that card's rows, so
     * getItemCount counts groups, not people.
     */
    private ArrayList<ArrayList<Summary>> summaryGroups;
    private OnSummaryClickListener listener;

    public AttendanceSummaryAdapter(ArrayList<ArrayList<Summary>> summaryGroups, OnSummaryClickListener listener) {
        this.summaryGroups = summaryGroups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return summaryGroups.size();
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new SummaryViewHolder(inflater.inflate(R.layout.row_item_dashboard_new, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SummaryViewHolder) holder, position);
    }

    public void bindViewHolder(SummaryViewHolder holder, int position) {

        ArrayList<Summary> summaries = summaryGroups.get(position);

        // Clearing first stops a rebound holder from stacking a second copy of every row under the
        // first.
        holder.attendanceLayout.removeAllViews();

        for(int i = 0; i < summaries.size(); i++) {
            Summary summary = summaries.get(i);
            // The team title is taken from the first entry of the group
            if(i == 0) {
                // The title lookup uses the first entry's teamId. A missing team, or a team with a
                // null name, shows the fallback text instead. An empty group skips the loop, so
                // the title is not set and the card gets no rows.
                Team team = HomeFragment.teamCache.get(summary.teamId);
                if(team != null && team.teamName != null) {
                    holder.teamNameView.setText(team.teamName);
                } else {
                    holder.teamNameView.setText("Team name not found at this moment");
                }
            }
            // The row is inflated against attendanceLayout so it gets that parent's layout params,
            // but with attachToRoot false; addView at the end of the loop attaches it.
            View attendanceView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.row_item_summary, holder.attendanceLayout, false);

            TextView name = (TextView)attendanceView.findViewById(R.id.name);
            TextView total = (TextView)attendanceView.findViewById(R.id.total);
            TextView present = (TextView)attendanceView.findViewById(R.id.present);
            TextView absent = (TextView)attendanceView.findViewById(R.id.absent);
            TextView late = (TextView)attendanceView.findViewById(R.id.late);
            TextView others = (TextView)attendanceView.findViewById(R.id.others);

            name.setText(summary.userName);
            total.setText(String.valueOf(summary.total));
            present.setText(String.valueOf(summary.present));
            absent.setText(String.valueOf(summary.absent));
            late.setText(String.valueOf(summary.late));
            others.setText(String.valueOf(summary.others));

            holder.attendanceLayout.addView(attendanceView);
        }
    }

    /**
     * Swaps the list reference only; the caller has to notify the adapter, for example with
     * notifyDataSetChanged, before the cards redraw.
     */
    public void setSummaryGroups(ArrayList<ArrayList<Summary>> summaryGroups) {
        this.summaryGroups = summaryGroups;
    }
}
