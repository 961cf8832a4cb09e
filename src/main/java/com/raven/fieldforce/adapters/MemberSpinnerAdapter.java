/*
 * Supplies rows for a spinner or list from a list of users. Each row shows the user's name, email,
 * phone, the designation for one organization and a circular profile picture. getView reuses a
 * passed-in row through the SpinnerViewHolder kept in its tag, and reads the user by position
 * through getUser, which getItem also uses.
 */
package com.raven.fieldforce.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberSpinnerAdapter extends BaseAdapter
{
    /**
     * Selects which of a user's designation entries is shown.
     */
    private String organizationId;
    private ArrayList<User> users;

    public MemberSpinnerAdapter(String organizationId, ArrayList<User> users)
    {
        this.organizationId = organizationId;
        this.users = users;
    }

    @Override
    public int getCount()
    {
        return users.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getUser(position);
    }

    @Override
    public long getItemId(int position)
    {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        SpinnerViewHolder holder;

        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.row_item_member_spinner, null);

            holder = new SpinnerViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (SpinnerViewHolder) view.getTag();

        User user = getUser(position);
        // A null user leaves whatever a reused row already showed in place.
        if(user != null)
        {
            holder.nameView.setText(user.userName);

            // Email and phone are each hidden with GONE when null or empty, so the row closes up
            // around the missing field.
            if(user.userEmail != null && !user.userEmail.isEmpty())
            {
                holder.emailView.setVisibility(View.VISIBLE);
                holder.emailView.setText(user.userEmail);
            }
            else
                holder.emailView.setVisibility(View.GONE);

            if(user.userPhoneNumber != null && !user.userPhoneNumber.isEmpty())
            {
                holder.phoneView.setVisibility(View.VISIBLE);
                holder.phoneView.setText(user.userPhoneNumber);
            }
            else
                holder.phoneView.setVisibility(View.GONE);

            String designation = null;
            if(user.designations != null && !user.designations.isEmpty())
            {
                for(String entry : user.designations)
                {
                    // Only entries made of three parts separated by "#####" whose first part
                    // equals organizationId count. For example, with organizationId "org1", the
                    // entry "org1#####x#####Lead" gives "Lead". The first match stops the search,
                    // and if nothing matches the designation view is hidden.
                    if(entry == null || entry.trim().isEmpty() || !entry.contains("#####")) continue;

                    String[] split = entry.split("#####");
                    if(split.length != 3) continue;

                    if(split[0].equals(organizationId))
                    {
                        designation = split[2];
                        break;
                    }
                }
            }
            if(designation == null)
                holder.designationView.setVisibility(View.GONE);
            else
            {
                holder.designationView.setVisibility(View.VISIBLE);
                holder.designationView.setText(designation);
            }

            // A null picture resets the image to the default, so a reused row does not keep
            // another user's photo.
            if(user.userPic != null)
            {
                Picasso.get().load(user.userPic)
                        .placeholder(R.drawable.user_dummy_profile_pic)
                        .error(R.drawable.user_dummy_profile_pic)
                        .transform(new CircleTransformation())
                        .into(holder.profilePic);
            }
            else
                holder.profilePic.setImageResource(R.drawable.user_dummy_profile_pic);
        }

        return view;
    }

    public User getUser(int position)
    {
        return users.get(position);
    }

    static class SpinnerViewHolder
    {
        ImageView profilePic;
        TextView nameView;
        TextView emailView;
        TextView phoneView;
        TextView designationView;

        SpinnerViewHolder(View view)
        {
            profilePic = (ImageView)view.findViewById(R.id.userPic);
            nameView = (TextView)view.findViewById(R.id.userName);
            emailView = (TextView)view.findViewById(R.id.userEmail);
            phoneView = (TextView)view.findViewById(R.id.userPhoneNumber);
            designationView = (TextView)view.findViewById(R.id.userDesignation);
        }
    }
}
