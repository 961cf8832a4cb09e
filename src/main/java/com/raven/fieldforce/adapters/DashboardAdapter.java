/*
 * Shows one card per team, and each card lists one attendance row per member. sections holds one
 * list per team, and a card's name comes from HomeFragment.teamCache, looked up by the teamId of
 * the list's first entry. bindTeam rebuilds a card's rows from row_item_attendance on every bind.
 * It fills them by the same scheduled, actual, location and status rules as AttendanceAdapter,
 * except that each row's title is the user's name and the absent path leaves the location color
 * black. A card tap hands the whole team list to the TeamClickListener.
 */
package com.raven.fieldforce.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.fragments.HomeFragment;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.models.Team;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;

import java.util.ArrayList;

public class DashboardAdapter extends RecyclerView.Adapter {

    private ArrayList<ArrayList<AttendanceInfo>> sections;
    private TeamClickListener listener;

    public DashboardAdapter(ArrayList<ArrayList<AttendanceInfo>> sections, TeamClickListener listener) {

        this.sections = sections;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a card holder is never reused at another
        // position.
        return position;
    }

    class TeamViewHolder extends RecyclerView.ViewHolder {

        TextView teamNameView;
        LinearLayout attendanceLayout;

        TeamViewHolder(View itemView) {
            super(itemView);

            teamNameView = (TextView) itemView.findViewById(R.id.teamName);
            attendanceLayout = (LinearLayout) itemView.findViewById(R.id.attendanceLay);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the full team list for the tapped card, read at tap time through
                        // getAdapterPosition.
                        listener.onTeamClick(v, sections.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
        }
    }

    public TeamViewHolder createTeamHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.row_item_dashboard_new, parent, false);

        return new TeamViewHolder(itemView);
    }

    /**
     * Clears the card's old rows before adding new ones, so binding the same holder again never
     * stacks duplicate rows.
     */
    public void bindTeam(TeamViewHolder holder, int position) {


        ArrayList<AttendanceInfo> section = sections.get(position);

        holder.attendanceLayout.removeAllViews();

        for (int i = 0; i < section.size(); i++) {

            AttendanceInfo ai = section.get(i);

            // Only the first entry is used to name the team; the teamId of the other entries is
            // not read. An empty section adds no rows and leaves the name text as it was.
            if (i == 0) {
                // teamCache is static on HomeFragment and may not hold the team, in which case a
                // fallback message is shown.
                Team team = HomeFragment.teamCache.get(ai.teamId);
                if (team != null && team.teamName != null) {
                    holder.teamNameView.setText(team.teamName);
                } else {
                    holder.teamNameView.setText("Team name not found at this moment");
                }
            }

            // Inflated with attachToRoot false and added by hand at the end of this pass, after
            // all its texts are set.
            View row = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.row_item_attendance, holder.attendanceLayout, false);

            TextView titleView = (TextView) row.findViewById(R.id.title);
            TextView reportingView = (TextView) row.findViewById(R.id.reportingTime);
            TextView reportedView = (TextView) row.findViewById(R.id.reportedTime);
            TextView locationView = (TextView) row.findViewById(R.id.location);

            titleView.setText(ai.userName);


            Spanned locationIncoming = AppUtils.formatDistanceHtml(ai.locationDistance);

            String reportingTime = null;
            String reportedTime = null;
            Spanned locationText = null;

            String finalInTime = null, finalOutTime = null;

            // Reset to black because the absent and holiday branches below recolor these views.
            reportedView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
            reportingView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
            locationView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));

            // Scheduled times: both present are shown on two lines, and a missing one shows NOT
            // SET; no set times at all give a single NOT SET.
            if (ai.attendanceSetOutTime != null) {
                if (ai.attendanceSetInTime == null) {
                    reportingTime = "NOT SET" + "\n" + ai.attendanceSetOutTime;
                } else {
                    reportingTime = ai.attendanceSetInTime + "\n" + ai.attendanceSetOutTime;
                }
            } else {
                if (ai.attendanceSetInTime == null) {
                    reportingTime = "NOT SET";
                } else {
                    reportingTime = ai.attendanceSetInTime + "\n" + "NOT SET";
                }
            }
            if (ai.serverTime != null) {
                // The actual in time is tagged by getRelationCode against the set in time, or
                // tagged U when no in time is set.
                String userInTimeOne = DateUtils.formatDate(ai.serverTime, "format10");

                if (ai.attendanceSetInTime != null) {

                    String inTimeCode = DateUtils.getRelationCode(DateUtils.parseTimeParts(userInTimeOne), DateUtils.parseTimeParts(ai.attendanceSetInTime));

                    finalInTime = userInTimeOne + " (" + inTimeCode + ")";

                } else {

                    finalInTime = userInTimeOne + " (U)";
                }

                // Pending, with no tag, until an out time is recorded; after that it is tagged by
                // getRangeOrderCode or U.
                finalOutTime = "Pending";

                if (ai.attendanceOutTime != null) {

                    finalOutTime = DateUtils.formatDate(ai.attendanceOutTime, "format10");
                }

                if (ai.attendanceOutTime != null) {

                    if (ai.attendanceSetOutTime != null) {
                        String outTimeCode = DateUtils.getRangeOrderCode(DateUtils.parseTimeParts(finalOutTime), DateUtils.parseTimeParts(ai.attendanceSetOutTime));

                        finalOutTime = finalOutTime + " (" + outTimeCode + ")";
                    } else {
                        finalOutTime = finalOutTime + " (U)";
                    }
                }
                CharSequence locationOutgoing;
                // The outgoing distance appears only once attendanceOutLocationStatus is set,
                // otherwise Pending; the cast below holds because locationIncoming is Spanned.
                if (ai.attendanceOutLocationStatus != null) {
                    locationOutgoing = AppUtils.formatDistanceHtml(ai.attendanceOutLocationDistance);
                } else {
                    locationOutgoing = AppUtils.toSpanned("Pending");
                }

                locationText = (Spanned) TextUtils.concat(TextUtils.concat(locationIncoming, "\n"), locationOutgoing);

                reportedTime = finalInTime + "\n" + finalOutTime;

            } else {
                // Absent member: the time columns read Absent in the absent color, while the
                // location reads Absent in black.
                reportingTime = "Absent";
                reportedTime = "Absent";
                locationText = AppUtils.toSpanned("Absent");
                reportedView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.absentBG));
                reportingView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.absentBG));
            }

            // A status replaces the scheduled times and the location text, but replaces the actual
            // times only when none were built. H, matched ignoring case, recolors the two time
            // columns and rebuilds the location with toRedHtml2.
            if (ai.status != null) {

                reportingTime = ai.status;
                locationText = AppUtils.toSpanned(ai.status);

                if (finalInTime == null && finalOutTime == null) {
                    reportedTime = ai.status;
                }


                if (ai.status.equalsIgnoreCase("H")) {
                    reportedView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.holidayBG));
                    reportingView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.holidayBG));
                    locationText = AppUtils.toRedHtml2(ai.status);

                }
            }

            reportingView.setText(reportingTime);
            locationView.setText(locationText);
            reportedView.setText(reportedTime);

            holder.attendanceLayout.addView(row);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTeamHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTeam((TeamViewHolder) holder, position);
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the cards to redraw.
     */
    public void setSections(ArrayList<ArrayList<AttendanceInfo>> sections) {
        this.sections = sections;
    }

    public interface TeamClickListener {

        void onTeamClick(View v,ArrayList<AttendanceInfo> attendanceList, int position);
    }
}
