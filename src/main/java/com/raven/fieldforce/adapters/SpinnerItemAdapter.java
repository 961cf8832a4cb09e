/*
 * Supplies spinner views for a list of strings, using one layout for both the closed spinner and
 * its dropdown. getView and getDropDownView both go through createItemView, which inflates
 * simple_spinner_item and sets its itemName text from the stored list.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raven.fieldforce.R;

import java.util.ArrayList;

public class SpinnerItemAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private ArrayList<String> items;

    public SpinnerItemAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        this.items = items;
        // The inflater is fetched from the context's system service once and reused for every
        // item.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so each request
        // costs one inflation.
        final View view = inflater.inflate(R.layout.simple_spinner_item, parent, false);

        final String item = items.get(position);

        TextView itemName = (TextView) view.findViewById(R.id.itemName);

        itemName.setText(item);

        return view;
    }
}
