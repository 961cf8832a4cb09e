/*
 * Binds User records to row_item_admin rows and routes taps to UserActionListener. The cross
 * button reports a removal, and a tap anywhere else on the row reports a selection. organizationId
 * is fixed at construction and picks which of a user's designation entries is shown, so the same
 * user can show different designations in adapters built for different organizations.
 */
package com.raven.fieldforce.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists users. Each row shows name, email, phone, picture and the designation given by
 * organizationId, plus a remove button.
 */
public class UserAdapter extends RecyclerView.Adapter {

    private UserActionListener listener;
    private ArrayList<User> users;
    private String organizationId;

    public UserAdapter(String organizationId,ArrayList<User> users, UserActionListener listener) {
        this.organizationId = organizationId;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never reused at another position.
        return position;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, designationView,emailView,phoneView;
        ImageView picView,crossView;

        UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.userName);
            designationView = (TextView) itemView.findViewById(R.id.userDesignation);
            emailView = (TextView)itemView.findViewById(R.id.userEmail);
            phoneView = (TextView)itemView.findViewById(R.id.userPhoneNumber);
            picView = (ImageView) itemView.findViewById(R.id.userPic);
            crossView = (ImageView)itemView.findViewById(R.id.crossButton);
            // The cross button has its own click listener, so a tap on it goes to onRemoveClick
            // and not to the row's onUserClick.
            crossView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemoveClick(users.get(getAdapterPosition()));
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserClick(users.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public UserViewHolder createUserHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.row_item_admin, parent,false);

        return new UserViewHolder(itemView);
    }

    public void bindUser(UserViewHolder holder, int position) {

        // A null entry leaves the row exactly as inflated.
        User user = users.get(position);
        if (user != null) {
            holder.nameView.setText(user.userName);

            // Email and phone are hidden with GONE when null or empty, so no blank line is left in
            // the row.
            if (user.userEmail!= null && !user.userEmail.isEmpty()) {
                holder.emailView.setVisibility(View.VISIBLE);
                holder.emailView.setText(user.userEmail);
            } else {
                holder.emailView.setVisibility(View.GONE);
            }

            if (user.userPhoneNumber!= null && !user.userPhoneNumber.isEmpty()) {
                holder.phoneView.setVisibility(View.VISIBLE);
                holder.phoneView.setText(user.userPhoneNumber);
            } else {
                holder.phoneView.setVisibility(View.GONE);
            }

            // Picasso loads the picture asynchronously, shows the dummy image while loading and on
            // failure, and crops it to a circle; a null picture shows the dummy image at once.
            if (user.userPic != null) {
                Picasso.get().load(user.userPic)
                        .placeholder(R.drawable.user_dummy_profile_pic)
                        .error(R.drawable.user_dummy_profile_pic)
                        .transform(new CircleTransformation())
                        .into(holder.picView);
            } else {
                holder.picView.setImageResource(R.drawable.user_dummy_profile_pic);
            }
            String designationName = null;
            if (user.designations != null && !user.designations.isEmpty()) {
                // entries have three "#####"-separated parts: organization id, ..., designation name
                for (String entry : user.designations) {

                    // Entries that are null, blank or lack the separator are skipped before
                    // splitting.
                    if (entry != null && !entry.trim().isEmpty() && entry.contains("#####")) {
                        // split takes a regular expression, but the separator has no special
                        // characters. Trailing empty parts are dropped, so o1#####x##### yields
                        // only two parts and is skipped below.
                        String[] parts = entry.split("#####");
                        // Only entries that split into exactly three parts with the first part
                        // equal to organizationId count, and the first match wins. Example:
                        // "o1#####x#####Manager" with organizationId "o1" shows "Manager".
                        if (parts.length == 3 && parts[0].equals(organizationId)) {
                            designationName = parts[2];
                            break;
                        }
                    }
                }
            }
            // With no matching entry, the designation line is hidden rather than left empty.
            if (designationName == null) {
                holder.designationView.setVisibility(View.GONE);
            } else {
                holder.designationView.setVisibility(View.VISIBLE);
                holder.designationView.setText(designationName);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
    }

    public interface UserActionListener {
        void onUserClick(User user);
        void onRemoveClick(User user);
    }
}
