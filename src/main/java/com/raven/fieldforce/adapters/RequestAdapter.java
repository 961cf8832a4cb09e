/*
 * Lists pending requests, one row per Request, each with accept and deny buttons that pass that
 * row's Request to an OnRequestActionListener. The button captions are set once when a holder is
 * built. bindRequest fills in the team, organization, designation and requester text. The adapter
 * keeps the list it was given and has no setter, so changes have to be made to that same list and
 * then notified.
 */
package com.raven.fieldforce.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Request;

import java.util.ArrayList;

public class RequestAdapter extends RecyclerView.Adapter {

    /**
     * Both callbacks receive the Request at the button's adapter position at tap time, not the one
     * seen at bind time.
     */
    public interface OnRequestActionListener {
        public abstract void onAccept(Request request);
        public abstract void onDeny(Request request);
    }

    class RequestViewHolder extends RecyclerView.ViewHolder {

        TextView organizationNameView;
        TextView requestedByView;
        Button acceptButton;
        Button denyButton;

        RequestViewHolder(View view) {
            super(view);

            organizationNameView = (TextView)view.findViewById(R.id.organizationName);
            requestedByView = (TextView)view.findViewById(R.id.requestedByUserName);

            // The layout's generic positive and negative buttons get their accept and deny
            // captions here, once per holder, rather than on every bind.
            acceptButton = (Button)view.findViewById(R.id.positiveButton);
            acceptButton.setText(R.string.accept);
            denyButton = (Button)view.findViewById(R.id.negativeButton);
            denyButton.setText(R.string.deny);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAccept(requests.get(getAdapterPosition()));
                    }
                }
            });

            denyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeny(requests.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private ArrayList<Request> requests;
    private OnRequestActionListener listener;

    public RequestAdapter(ArrayList<Request> requests, OnRequestActionListener listener) {
        this.requests = requests;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new RequestViewHolder(inflater.inflate(R.layout.row_item_request, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequest((RequestViewHolder) holder, position);
    }

    public void bindRequest(RequestViewHolder holder, int position) {

        Request request = requests.get(position);

        // For example, teamName Sales, organizationName North and designationName Manager give
        // "Sales (North) as a Manager". A null field is printed as the word null by string
        // concatenation.
        holder.organizationNameView.setText(request.teamName + " (" + request.organizationName + ") as a " + request.designationName);
        // The requester line is built the same way, with a fixed prefix before the user name.
        holder.requestedByView.setText("Requested by " + request.requestedByUserName);
    }
}
