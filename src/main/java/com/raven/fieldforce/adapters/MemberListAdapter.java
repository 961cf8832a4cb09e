/*
 * Backs a RecyclerView that lists an organization's members followed by membership requests, drawn
 * from two separate lists. Positions below users.size() map into users and the rest map into
 * requests, offset by that size, and this same mapping is repeated in onBindViewHolder, the row
 * click and the popup button. Binding fills in the name, designation, email, phone, an approval
 * status label and a circular picture loaded by Picasso. When canManage is set, row clicks and a
 * popup menu pass remove, resend and details actions to the MemberActionListener.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Request;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder>
{
    private Context context;
    private ArrayList<User> users;
    /**
     * Starts empty and is filled through setRequests; its entries are always placed after the
     * users.
     */
    private ArrayList<Request> requests;
    /**
     * Picks which of a user's designation entries belongs to this organization.
     */
    private String organizationId;
    /**
     * Controls both whether the popup button is visible and whether clicks reach the listener.
     */
    private boolean canManage;
    private MemberActionListener listener;

    public MemberListAdapter(Context context, String organizationId, ArrayList<User> users, boolean canManage, MemberActionListener listener)
    {
        this.context = context;
        this.organizationId = organizationId;
        this.users = users;
        requests = new ArrayList<>();
        this.canManage = canManage;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return users.size() + requests.size();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_item_member, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returning the position gives every row its own view type, so a holder is only recycled
        // for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position)
    {
        String name = null, designation = null, email = null, phone = null, pic = null;
        boolean hasDesignation = false;
        // Defaults to accepted so that user rows, which carry no status, hide the status label.
        int approvalStatus = 1;

        // Example: with 3 users and 2 requests, position 4 binds requests.get(4 - 3), which is
        // requests.get(1).
        if(position < users.size())
        {
            User user = users.get(position);
            if(user != null)
            {
                name = user.userName;

                // designation entries look like "<organizationId>#####<...>#####<designation name>"
                if(user.designations != null && !user.designations.isEmpty())
                {
                    for(String entry : user.designations)
                    {
                        // Entries that are null, blank or lack the separator are skipped. With
                        // organizationId "org1", the entry "org1#####x#####Manager" splits into
                        // three parts and yields "Manager". Entries with a different number of
                        // parts or a different first part are passed over, and the first match
                        // wins.
                        if(entry != null && !entry.trim().isEmpty() && entry.contains("#####"))
                        {
                            String[] split = entry.split("#####");
                            if(split.length == 3 && split[0].equals(organizationId))
                            {
                                hasDesignation = true;
                                designation = split[2];
                                break;
                            }
                        }
                    }
                }

                email = user.userEmail;
                phone = user.userPhoneNumber;
                pic = user.userPic;
            }
        }
        else
        {
            Request request = requests.get(position - users.size());
            if(request != null)
            {
                name = request.requestedToUserName;
                designation = request.designationName;
                // A request counts as having a designation only when its designation name is
                // non-null and non-empty.
                hasDesignation = designation != null && !designation.isEmpty();
                email = request.requestedToUserEmail;
                phone = request.requestedToUserPhone;
                pic = request.requestedToUserPic;
                approvalStatus = request.approvalStatus;
            }
        }

        holder.nameView.setText(name);

        if(!hasDesignation)
            holder.designationView.setVisibility(View.GONE);
        else
        {
            holder.designationView.setVisibility(View.VISIBLE);
            holder.designationView.setText(designation);
        }

        // Email and phone are each visible only when non-null and non-empty and hidden with GONE
        // otherwise, so a row with neither shows neither field.
        if((email != null && !email.isEmpty()) || (phone != null && !phone.isEmpty()))
        {
            if(email != null && !email.isEmpty())
            {
                if(phone != null && !phone.isEmpty())
                {
                    holder.emailView.setVisibility(View.VISIBLE);
                    holder.phoneView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.emailView.setVisibility(View.VISIBLE);
                    holder.phoneView.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.emailView.setVisibility(View.GONE);
                holder.phoneView.setVisibility(View.VISIBLE);
            }

            holder.emailView.setText(email);
            holder.phoneView.setText(phone);
        }
        else
        {
            holder.emailView.setVisibility(View.GONE);
            holder.phoneView.setVisibility(View.GONE);
        }

        // 1 = accepted, -1 = denied, -404 = removed, anything else = pending
        holder.approvalStatusView.setVisibility(View.VISIBLE);
        // Status 1 hides the label entirely, while every other value leaves it visible with its
        // matching text.
        if(approvalStatus == 1)
        {
            holder.approvalStatusView.setVisibility(View.GONE);
            holder.approvalStatusView.setText(context.getString(R.string.accepted));
        }
        else if(approvalStatus == -1) holder.approvalStatusView.setText(context.getString(R.string.denied));
        else if(approvalStatus == -404) holder.approvalStatusView.setText(context.getString(R.string.remove));
        else holder.approvalStatusView.setText(context.getString(R.string.pending));

        // INVISIBLE rather than GONE keeps the button's space in the layout when managing is not
        // allowed.
        if(canManage) holder.popupMenuButton.setVisibility(View.VISIBLE);
        else holder.popupMenuButton.setVisibility(View.INVISIBLE);

        // A null picture leaves the image view untouched. Otherwise Picasso shows the placeholder
        // while loading, falls back to it on error and crops the result into a circle.
        if(pic != null)
        {
            Picasso.get().load(pic)
                    .placeholder(R.drawable.user_dummy_profile_pic)
                    .error(R.drawable.user_dummy_profile_pic)
                    .transform(new CircleTransformation())
                    .into(holder.profilePic);
        }
    }

    /**
     * Both setters only swap the list reference. The count and bindings read the new list the next
     * time the RecyclerView asks, and no change notification is sent here.
     */
    public void setUsers(ArrayList<User> users)
    {
        this.users = users;
    }

    public void setRequests(ArrayList<Request> requests)
    {
        this.requests = requests;
    }

    /**
     * Non-static so its click handlers can read canManage, listener and both lists of the
     * enclosing adapter.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder
    {
        ImageView profilePic;
        TextView nameView;
        TextView designationView;
        TextView emailView;
        TextView phoneView;
        TextView approvalStatusView;
        ImageView popupMenuButton;

        MemberViewHolder(View view)
        {
            super(view);

            profilePic = (ImageView)view.findViewById(R.id.profilePic);
            nameView = (TextView)view.findViewById(R.id.userName);
            designationView = (TextView)view.findViewById(R.id.userDesignation);
            emailView = (TextView)view.findViewById(R.id.userEmail);
            phoneView = (TextView)view.findViewById(R.id.userPhone);
            approvalStatusView = (TextView)view.findViewById(R.id.userApprovalStatus);
            popupMenuButton = (ImageView)view.findViewById(R.id.popupMenu);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Row clicks open details only when managing is allowed and a listener exists.
                    // They pass the user for user rows and the request for request rows, with the
                    // other argument null.
                    if(!canManage) return;
                    if(listener == null) return;

                    if(getAdapterPosition() < users.size())
                        listener.onDetailsClick(users.get(getAdapterPosition()), null);
                    else
                        listener.onDetailsClick(null, requests.get(getAdapterPosition() - users.size()));
                }
            });

            popupMenuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!canManage) return;

                    // getAdapterPosition is read at click time, so the lists are indexed by the
                    // row's current position rather than the position it was bound at.
                    if(getAdapterPosition() < users.size())
                        showPopupMenu(context, view, users.get(getAdapterPosition()), null, getAdapterPosition());
                    else
                        showPopupMenu(context, view, null, requests.get(getAdapterPosition() - users.size()), getAdapterPosition());
                }
            });
        }
    }

    /**
     * Builds a menu whose item ids are the dispatch keys: 0 removes, 1 resends and 2 opens
     * details. Resend is offered only for a request whose approvalStatus is -1, so user rows never
     * get it.
     */
    private void showPopupMenu(Context context, final View anchor, final User user, final Request request, final int position)
    {
        PopupMenu menu = new PopupMenu(context, anchor);

        menu.getMenu().add(0, 0, 0, context.getString(R.string.remove));
        if(request != null && request.approvalStatus == -1)
            menu.getMenu().add(1, 1, 1, context.getString(R.string.resend_request));
        menu.getMenu().add(2, 2, 2, context.getString(R.string.view_details));

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if(item.getItemId() == 0)
                {
                    if(listener != null)
                        listener.onRemoveClick(anchor, user, request, position);
                }
                else if(item.getItemId() == 1)
                {
                    if(listener != null)
                        listener.onResendClick(request);
                }
                else
                {
                    if(listener != null)
                        listener.onDetailsClick(user, request);
                }

                // Returning true marks every click as handled, even when no listener is set.
                return true;
            }
        });

        menu.show();
    }

    /**
     * The user argument is filled for member rows and the request argument for request rows; the
     * other one is passed as null.
     */
    public interface MemberActionListener
    {
        void onRemoveClick(View anchor, User user, Request request, int position);
        void onResendClick(Request request);
        void onDetailsClick(User user, Request request);
    }
}
