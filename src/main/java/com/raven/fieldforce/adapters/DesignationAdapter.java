/*
 * Spinner adapter that shows each Designation by its designationName, using the
 * simple_spinner_item layout both for the closed spinner and for its drop-down list.
 */
package com.raven.fieldforce.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Designation;

import java.util.ArrayList;

public class DesignationAdapter extends ArrayAdapter<Designation> {

    private ArrayList<Designation> designations;
    private Context context;

    private LayoutInflater inflater;

    public DesignationAdapter(Context context, int resource, ArrayList<Designation> designations) {

        super(context, resource, designations);
        this.context = context;
        this.designations = designations;
        this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getDesignationView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDesignationView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView, so no view is reused. The
     * designation comes from the list given to the constructor, the same list passed to
     * ArrayAdapter.
     */
    private View getDesignationView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        Designation designation = designations.get(position);
        TextView selectedName = (TextView) row.findViewById(R.id.itemName);
        selectedName.setText(designation.designationName);

        return row;
    }

}
