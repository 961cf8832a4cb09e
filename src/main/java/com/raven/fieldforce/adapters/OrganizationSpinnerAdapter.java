/*
 * Adapts organizations to a spinner, showing each one as its name followed by the owner's name in
 * parentheses. The closed spinner and its drop-down both draw rows through createItemView, using
 * the same layout.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Organization;

import java.util.ArrayList;

public class OrganizationSpinnerAdapter extends ArrayAdapter<Organization>
{
    private LayoutInflater inflater;
    private ArrayList<Organization> organizations;

    public OrganizationSpinnerAdapter(Context context, int resourceId, ArrayList<Organization> organizations)
    {
        super(context, resourceId, organizations);
        this.organizations = organizations;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        return createItemView(position, view, parent);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent)
    {
        return createItemView(position, view, parent);
    }

    private View createItemView(int position, View view, ViewGroup parent)
    {
        // A new row is inflated on every call, and the passed-in view is not reused. For example,
        // organization "Alpha" owned by "Bravo" reads "Alpha (Bravo)".
        final View item = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        final Organization organization = organizations.get(position);

        TextView name = (TextView) item.findViewById(R.id.itemName);
        name.setText(organization.organizationName + " (" + organization.ownerName + ")");

        return item;
    }
}
