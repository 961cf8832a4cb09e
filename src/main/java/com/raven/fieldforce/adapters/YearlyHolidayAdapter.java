/*
 * Lists yearly holidays with their name and a formatted date. Each row has a menu icon that opens
 * an edit/remove popup. The list starts empty and is filled through setHolidays. The popup reports
 * the chosen action to an OnHolidayMenuListener, with the anchor view, the position captured at
 * tap, and the holiday at that position.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.YearlyHoliday;
import com.raven.fieldforce.utils.DateUtils;

import java.util.ArrayList;

public class YearlyHolidayAdapter extends RecyclerView.Adapter {

    public interface OnHolidayMenuListener {
        public abstract void onRemoveHoliday(View v, int position, YearlyHoliday holiday);
        public abstract void onEditHoliday(View v, int position, YearlyHoliday holiday);
    }

    class HolidayViewHolder extends RecyclerView.ViewHolder {

        TextView holidayNameView;
        TextView holidayDateView;
        ImageView menuView;

        HolidayViewHolder(View view) {
            super(view);

            holidayNameView = (TextView)view.findViewById(R.id.holidayName);
            holidayDateView = (TextView)view.findViewById(R.id.holidayDate);
            menuView = (ImageView)view.findViewById(R.id.menu);

            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the icon is tapped and is used for the whole life
                    // of that popup.
                    showMenu(v, getAdapterPosition());
                }
            });
        }
    }

    private ArrayList<YearlyHoliday> holidays;
    private Context context;
    private OnHolidayMenuListener listener;

    public YearlyHolidayAdapter(Context context, OnHolidayMenuListener listener) {
        // Starts with an empty list, so getItemCount returns 0 until setHolidays supplies data.
        this.holidays = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    /**
     * Both entries share group 0; ids 0 and 1 decide the action, and orders 0 and 1 put edit above
     * remove.
     */
    private void showMenu(View v, final int position) {
        final PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenu().add(0, 0, 0, context.getString(R.string.edit));
        popupMenu.getMenu().add(0, 1, 1, context.getString(R.string.remove));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Id 0 means edit; every other id, which here can only be 1, is treated as remove.
                if(item.getItemId() == 0) {
                    if(listener != null) {
                        listener.onEditHoliday(v, position, holidays.get(position));
                    }
                } else {
                    if(listener != null) {
                        listener.onRemoveHoliday(v, position, holidays.get(position));
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return holidays.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never reused for another position.
        return position;
    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HolidayViewHolder(inflater.inflate(R.layout.row_item_yearly_holiday, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((HolidayViewHolder) holder, position);
    }

    public void bindViewHolder(HolidayViewHolder holder, int position) {
        YearlyHoliday holiday = holidays.get(position);
        holder.holidayNameView.setText(holiday.holidayName);
        // holidayDate is passed to DateUtils.formatLongDate to get the text shown.
        holder.holidayDateView.setText(DateUtils.formatLongDate(holiday.holidayDate));
    }

    /**
     * Replaces the list by reference; the caller must notify the adapter before the rows change.
     */
    public void setHolidays(ArrayList<YearlyHoliday> holidays) {
        this.holidays = holidays;
    }
}
