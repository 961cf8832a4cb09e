/*
 * Shows one attendance record per RecyclerView row: the date as the title, the scheduled in and
 * out times, the actual in and out times each tagged with a code from DateUtils, and the in and
 * out location distances. bindAttendance builds these texts in order. It takes the scheduled times
 * from the set times, then the actual times and locations when serverTime exists, or Absent when
 * it does not, and finally lets a non-null status override most of that. Row taps go to the
 * AttendanceClickListener with the record and its position.
 */
package com.raven.fieldforce.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.AttendanceInfo;
import com.raven.fieldforce.utils.AppUtils;
import com.raven.fieldforce.utils.DateUtils;

import java.util.ArrayList;

public class AttendanceAdapter extends RecyclerView.Adapter {

    private ArrayList<AttendanceInfo> attendanceList;
    private AttendanceClickListener listener;

    public AttendanceAdapter(ArrayList<AttendanceInfo> attendanceList, AttendanceClickListener listener) {
        this.attendanceList = attendanceList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return attendanceList.size();
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses a holder built for one row
     * at another position; createAttendanceHolder ignores the type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class AttendanceViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView reportingTimeView;
        TextView reportedTimeView;
        TextView locationView;

        AttendanceViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            reportingTimeView = (TextView) itemView.findViewById(R.id.reportingTime);
            reportedTimeView = (TextView) itemView.findViewById(R.id.reportedTime);
            locationView = (TextView) itemView.findViewById(R.id.location);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, so
                    // the record passed matches the row's current place in the list.
                    if (listener != null) {
                        listener.onItemClick(v, attendanceList.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
        }
    }

    public AttendanceViewHolder createAttendanceHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.row_item_attendance, parent, false);

        return new AttendanceViewHolder(itemView);
    }

    /**
     * Fills every text and color on each call, so nothing from an earlier bind of the same holder
     * remains.
     */
    public void bindAttendance(AttendanceViewHolder holder, int position) {


        AttendanceInfo ai = attendanceList.get(position);

        Spanned locationIncoming = AppUtils.formatDistanceHtml(ai.locationDistance);

        String reportingTime = null;
        String reportedTime = null;
        Spanned locationText = null;

        String finalInTime = null, finalOutTime = null;

        // When both set times exist, they are shown on two lines, and a missing one shows NOT SET.
        // For example, a set in time A with no set out time gives A on the first line and NOT SET
        // on the second, and no set times at all give a single NOT SET.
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
        // Colors are reset to black first because the absent and holiday branches below recolor
        // these views.
        holder.reportedTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        holder.reportingTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
        holder.locationView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));

        // A serverTime means a check-in was recorded; without it the row is shown as absent.
        if (ai.serverTime != null) {

            String userInTime12 = DateUtils.formatDate(ai.serverTime, "format12");

            String userInTimeOne = DateUtils.formatDate(ai.serverTime, "format10");

            holder.titleView.setText(userInTime12);

            if (ai.attendanceSetInTime != null) {

                // The actual in time, in format10, is compared with the set in time by
                // getRelationCode, and the code goes in parentheses; with no set in time the tag
                // is U.
                String inTimeCode = DateUtils.getRelationCode(DateUtils.parseTimeParts(userInTimeOne), DateUtils.parseTimeParts(ai.attendanceSetInTime));

                finalInTime = userInTimeOne + " (" + inTimeCode + ")";

            } else {

                finalInTime = userInTimeOne + " (U)";
            }

            // The out time stays Pending, with no tag, until attendanceOutTime exists. After that
            // it is formatted and tagged by getRangeOrderCode against the set out time, or tagged
            // U when no out time is set.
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
            // The outgoing distance is shown only once attendanceOutLocationStatus is set,
            // otherwise Pending. The location text is the incoming distance and the outgoing text
            // on two lines.
            if (ai.attendanceOutLocationStatus != null) {
                locationOutgoing = AppUtils.formatDistanceHtml(ai.attendanceOutLocationDistance);
            } else {
                locationOutgoing = AppUtils.toSpanned("Pending");
            }
            // The cast to Spanned relies on concat keeping spans, which it does because
            // locationIncoming is Spanned.
            locationText = (Spanned) TextUtils.concat(TextUtils.concat(locationIncoming, "\n"), locationOutgoing);

            reportedTime = finalInTime + "\n" + finalOutTime;

        } else {

            // Absent row: the title falls back to deviceTime and is left empty when that is null
            // too. All three columns read Absent in the absent color.
            String userTime12 = null;

            if (ai.deviceTime != null) {
                userTime12 = DateUtils.formatDate(ai.deviceTime, "format12");
            }
            holder.titleView.setText(userTime12);

            reportingTime = "Absent";
            reportedTime = "Absent";
            locationText = AppUtils.toSpanned("Absent");
            holder.reportedTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.absentBG));
            holder.reportingTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.absentBG));
            holder.locationView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.absentBG));
        }

        // A status replaces the scheduled times and the location text. The actual times are
        // replaced only on the absent path, where finalInTime and finalOutTime are still null. For
        // status H, matched ignoring case, the two time columns take the holiday color and the
        // location is rebuilt by toRedHtml2. locationView keeps its earlier color.
        if (ai.status != null) {

            reportingTime = ai.status;
            locationText = AppUtils.toSpanned(ai.status);

            if (finalInTime == null && finalOutTime == null) {
                reportedTime = ai.status;
            }

            if (ai.status.equalsIgnoreCase("H")) {
                holder.reportedTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.holidayBG));
                holder.reportingTimeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.holidayBG));
                locationText = AppUtils.toRedHtml2(ai.status);
            }
        }

        holder.reportingTimeView.setText(reportingTime);
        holder.locationView.setText(locationText);
        holder.reportedTimeView.setText(reportedTime);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAttendanceHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAttendance((AttendanceViewHolder) holder, position);
    }

    /**
     * Only swaps the list reference and notifies nothing, so the caller must call a notify method
     * for the rows to redraw.
     */
    public void setAttendanceList(ArrayList<AttendanceInfo> attendanceList) {
        this.attendanceList = attendanceList;
    }

    public interface AttendanceClickListener {
        void onItemClick(View v, AttendanceInfo attendanceInfo, int pos);
    }
}
