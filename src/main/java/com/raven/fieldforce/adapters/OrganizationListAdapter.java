/*
 * Backs a RecyclerView of organizations, coloring each row and choosing its click behavior by the
 * current user's role in it. The current user is read once from PreferenceStore in the
 * constructor. The same role order (owner, then super admin, then admin, then team admin or plain
 * member) is checked in onBindViewHolder, in the row click and in showPopupMenu. Owners, super
 * admins and admins get a popup menu and open the team list on a row click. Everyone else opens
 * the first team they share with the organization through onTeamSelected.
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
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;

public class OrganizationListAdapter extends RecyclerView.Adapter<OrganizationListAdapter.OrganizationViewHolder>
{
    private Context context;
    private ArrayList<Organization> organizations;
    private OrganizationActionListener listener;
    /**
     * Both stay null when no user is stored. In that case binding stops before the role colors and
     * the row click's team branch returns without calling the listener.
     */
    private String currentUserId = null;
    private User currentUser = null;

    public OrganizationListAdapter(Context context, ArrayList<Organization> organizations, OrganizationActionListener listener)
    {
        this.context = context;
        this.organizations = organizations;
        this.listener = listener;

        // Read only once here, so a user stored later is not seen until a new adapter is built.
        currentUser = PreferenceStore.getUser();
        if(currentUser != null)
            currentUserId = currentUser.userId;
    }

    @Override
    public int getItemCount()
    {
        return organizations.size();
    }

    @Override
    public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_item_organization, parent, false);
        return new OrganizationViewHolder(view);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Each position gets its own view type, so a holder is recycled only for the same
        // position.
        return position;
    }

    @Override
    public void onBindViewHolder(OrganizationViewHolder holder, int position)
    {
        final Organization organization = organizations.get(position);
        // A null organization leaves the row unbound.
        if(organization == null) return;

        holder.nameView.setText(organization.organizationName);
        holder.ownerView.setText(organization.ownerName);

        // Without a stored user id, the menu button and background keep whatever the layout gives
        // them.
        if(currentUserId == null) return;

        // The button is made visible first and then hidden again for team admins and plain
        // members, whose menu would have no entries.
        holder.popupMenuButton.setVisibility(View.VISIBLE);

        // The first matching role wins, so an owner who is also listed as an admin gets the owner
        // color. ownerId is compared directly, so it must be non-null.
        if(organization.ownerId.equals(currentUserId))
            holder.itemView.setBackgroundResource(R.color.ownerOrganizationBG);
        else if(organization.superAdmins != null && organization.superAdmins.contains(currentUserId))
            holder.itemView.setBackgroundResource(R.color.superAdminOrganizationBG);
        else if(organization.admins != null && organization.admins.contains(currentUserId))
            holder.itemView.setBackgroundResource(R.color.adminOrganizationBG);
        else if(organization.teamAdmins != null && organization.teamAdmins.contains(currentUserId))
        {
            holder.popupMenuButton.setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundResource(R.color.teamAdminOrganizationBG);
        }
        else
        {
            holder.popupMenuButton.setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundResource(R.color.justMemberOrganizationBG);
        }
    }

    class OrganizationViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView ownerView;
        ImageView popupMenuButton;

        OrganizationViewHolder(View view)
        {
            super(view);

            nameView = (TextView)view.findViewById(R.id.organizationName);
            ownerView = (TextView)view.findViewById(R.id.ownerName);
            popupMenuButton = (ImageView)view.findViewById(R.id.popupMenu);

            popupMenuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Menu button clicks are not gated here; showPopupMenu decides the menu
                    // contents by role.
                    showPopupMenu(context, view, organizations.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(listener == null) return;

                    Organization organization = organizations.get(getAdapterPosition());

                    // Owners, super admins and admins all go to onTeamsClick, the same call the
                    // menu's team list item makes.
                    if(organization.ownerId.equals(currentUserId))
                        listener.onTeamsClick(view, organization, getAdapterPosition());
                    else if(organization.superAdmins != null && organization.superAdmins.contains(currentUserId))
                        listener.onTeamsClick(view, organization, getAdapterPosition());
                    else if(organization.admins != null && organization.admins.contains(currentUserId))
                        listener.onTeamsClick(view, organization, getAdapterPosition());
                    else
                    {
                        if(currentUser == null) return;
                        if(currentUser.teams == null) return; //must be in a team to open an organization as just a team admin/member
                        if(organization.teams == null) return;

                        // find the first team that this user belongs to within the current organization
                        String currentTeam = null;
                        // The order of currentUser.teams decides the pick. With user teams [t2,
                        // t5] and organization teams [t5, t2], t2 is chosen. If no team is shared,
                        // there is no callback.
                        for(String team : currentUser.teams)
                        {
                            if(organization.teams.contains(team))
                            {
                                currentTeam = team;
                                break;
                            }
                        }

                        if(currentTeam == null)
                            return;

                        // Team admin status is checked against the organization's teamAdmins list,
                        // not against the chosen team.
                        boolean isTeamAdmin = false;
                        if(organization.teamAdmins != null)
                            isTeamAdmin = organization.teamAdmins.contains(currentUserId);

                        listener.onTeamSelected(view, organization, currentTeam, isTeamAdmin, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Item ids double as dispatch keys: 0 is edit, 1 the super admin list, 2 the admin list and 3
     * the team list. Each lower role loses the lowest-numbered items, so owners get all four,
     * super admins get 1 to 3 and admins get 2 and 3. Any other user gets an empty menu.
     */
    private void showPopupMenu(Context context, final View anchor, final Organization organization, final int position)
    {
        PopupMenu menu = new PopupMenu(context, anchor);
        if(organization.ownerId.equals(currentUserId))
        {
            menu.getMenu().add(0, 0, 0, context.getResources().getString(R.string.edit_organization));
            menu.getMenu().add(1, 1, 1, context.getResources().getString(R.string.super_admin_list));
            menu.getMenu().add(2, 2, 2, context.getResources().getString(R.string.admin_list));
            menu.getMenu().add(3, 3, 3, context.getResources().getString(R.string.team_list));
        }
        else if(organization.superAdmins != null && organization.superAdmins.contains(currentUserId))
        {
            menu.getMenu().add(1, 1, 1, context.getResources().getString(R.string.super_admin_list));
            menu.getMenu().add(2, 2, 2, context.getResources().getString(R.string.admin_list));
            menu.getMenu().add(3, 3, 3, context.getResources().getString(R.string.team_list));
        }
        else if(organization.admins != null && organization.admins.contains(currentUserId))
        {
            menu.getMenu().add(2, 2, 2, context.getResources().getString(R.string.admin_list));
            menu.getMenu().add(3, 3, 3, context.getResources().getString(R.string.team_list));
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if(item.getItemId() == 0)
                {
                    if(listener != null)
                        listener.onEditClick(anchor, organization, position);
                }
                else if(item.getItemId() == 1)
                {
                    if(listener != null)
                        listener.onSuperAdminsClick(anchor, organization, position);
                }
                else if(item.getItemId() == 2)
                {
                    if(listener != null)
                        listener.onAdminsClick(anchor, organization, position);
                }
                else if(item.getItemId() == 3)
                {
                    if(listener != null)
                        listener.onTeamsClick(anchor, organization, position);
                }

                // Returning true consumes the click whether or not a listener is set.
                return true;
            }
        });

        menu.show();
    }

    /**
     * Each callback receives the anchor view and the adapter position along with the organization.
     * onTeamSelected is the only one that team admins and members can reach, and only through a
     * row click.
     */
    public interface OrganizationActionListener
    {
        void onEditClick(View anchor, Organization organization, int position);
        void onSuperAdminsClick(View anchor, Organization organization, int position);
        void onAdminsClick(View anchor, Organization organization, int position);
        void onTeamsClick(View anchor, Organization organization, int position);
        void onTeamSelected(View anchor, Organization organization, String team, boolean isTeamAdmin, int position);
    }
}
