/*
 * Lists team admins, one row per TeamAdmin, with name, designation, optional email and phone, and
 * a circular profile picture. Taps on a row and on its cross button call onAdminClick and
 * onRemoveAdmin with the admin at the tapped position. Binding tolerates missing data: a null
 * admin leaves the row unbound, a null user sets only the designation, and empty contact fields
 * hide their views.
 */
package com.raven.fieldforce.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.TeamAdmin;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TeamAdminAdapter extends RecyclerView.Adapter {

    public interface OnTeamAdminActionListener {
        public abstract void onAdminClick(TeamAdmin admin);
        public abstract void onRemoveAdmin(TeamAdmin admin);
    }

    class TeamAdminViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView designationView;
        TextView emailView;
        TextView phoneView;
        ImageView picView;
        ImageView crossButton;

        TeamAdminViewHolder(View view) {
            super(view);

            nameView = (TextView)view.findViewById(R.id.userName);
            designationView = (TextView)view.findViewById(R.id.userDesignation);
            emailView = (TextView) view.findViewById(R.id.userEmail);
            phoneView = (TextView)view.findViewById(R.id.userPhoneNumber);
            picView = (ImageView)view.findViewById(R.id.userPic);
            crossButton = (ImageView)view.findViewById(R.id.crossButton);

            // The cross button has its own click listener and so takes its own taps; those call
            // onRemoveAdmin, while taps elsewhere on the row reach onAdminClick.
            crossButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemoveAdmin(teamAdmins.get(getAdapterPosition()));
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdminClick(teamAdmins.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private ArrayList<TeamAdmin> teamAdmins;
    private OnTeamAdminActionListener listener;

    public TeamAdminAdapter(ArrayList<TeamAdmin> teamAdmins, OnTeamAdminActionListener listener) {
        this.teamAdmins = teamAdmins;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return teamAdmins.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are reused only for the position they were built
        // for.
        return position;
    }

    @Override
    public TeamAdminViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new TeamAdminViewHolder(inflater.inflate(R.layout.row_item_admin, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TeamAdminViewHolder) holder, position);
    }

    public void bindViewHolder(TeamAdminViewHolder holder, int position) {

        TeamAdmin admin = teamAdmins.get(position);

        // A null entry skips every setter, so the holder keeps the layout's defaults or whatever
        // it showed before.
        if(admin != null) {
            if(admin.user != null) {
                holder.nameView.setText(admin.user.userName);
                // Email is shown only for non-null, non-empty text and set to GONE otherwise, so
                // it takes no space. Both branches set visibility, so a rebound row never keeps
                // the earlier state.
                if (admin.user.userEmail != null && !admin.user.userEmail.isEmpty()) {
                    holder.emailView.setVisibility(View.VISIBLE);
                    holder.emailView.setText(admin.user.userEmail);
                } else {
                    holder.emailView.setVisibility(View.GONE);
                }
                // Phone follows the same show-or-GONE rule as email.
                if (admin.user.userPhoneNumber != null && !admin.user.userPhoneNumber.isEmpty()) {
                    holder.phoneView.setVisibility(View.VISIBLE);
                    holder.phoneView.setText(admin.user.userPhoneNumber);
                } else {
                    holder.phoneView.setVisibility(View.GONE);
                }
                if (admin.user.userPic != null) {
                    // Picasso shows the dummy picture while loading and again if loading fails;
                    // CircleTransformation crops the image before it goes into picView.
                    Picasso.get().load(admin.user.userPic).placeholder(R.drawable.user_dummy_profile_pic)
                            .error(R.drawable.user_dummy_profile_pic).transform(new CircleTransformation()).into(holder.picView);
                } else {
                    // With no picture URL, the dummy image is set directly, without Picasso.
                    holder.picView.setImageResource(R.drawable.user_dummy_profile_pic);
                }
            }
            // The designation comes from the admin, not the user, so it is set even when user is
            // null.
            holder.designationView.setText(admin.designationName);
        }
    }
}
