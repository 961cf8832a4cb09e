/*
 * Supplies rows for a list widget from a list of Address results, one row per address, showing its
 * feature name with the country in parentheses and its latitude and longitude. getView reuses a
 * passed-in row when one is given, taking the AddressViewHolder stored in that row's tag, and
 * looks up the address by position through getAddress.
 */
package com.raven.fieldforce.adapters;

import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raven.fieldforce.R;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter
{
    private ArrayList<Address> addresses;

    public AddressListAdapter(ArrayList<Address> addresses)
    {
        this.addresses = addresses;
    }

    @Override
    public int getCount()
    {
        return addresses.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getAddress(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        AddressViewHolder holder;

        // A null view means there is no row to recycle, so a new row is inflated and its holder is
        // stored in its tag; later calls with this row skip the findViewById lookups.
        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.row_item_address, null);

            holder = new AddressViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (AddressViewHolder) view.getTag();

        Address address = getAddress(position);

        // name => (country)
        String name = address.getFeatureName() + " (" + address.getCountryName() + " )";
        holder.nameView.setText(name);

        // lat, lng
        String latLng = address.getLatitude() + ", " + address.getLongitude();
        holder.detailsView.setText(latLng);

        return view;
    }

    public Address getAddress(int position)
    {
        return addresses.get(position);
    }

    /**
     * Holds the two text views of one row so they are looked up only once per inflated row.
     */
    static class AddressViewHolder
    {
        TextView nameView;
        TextView detailsView;

        AddressViewHolder(View view)
        {
            nameView = (TextView)view.findViewById(R.id.locationName);
            detailsView = (TextView)view.findViewById(R.id.locationDetails);
        }
    }
}
