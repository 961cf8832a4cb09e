/*
 * Shows a list of strings as checkboxes and tracks which ones are ticked in a separate
 * selectedItems list. Binding ticks a box when its text is in that list. A tap toggles the text
 * into or out of the same list, so getSelectedItems returns the list the adapter was given, now
 * holding the user's changes.
 */
package com.raven.fieldforce.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.raven.fieldforce.R;

import java.util.ArrayList;

public class SelectionAdapter extends RecyclerView.Adapter {

    class SelectionViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        SelectionViewHolder(View view) {
            super(view);
            checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            // The checkbox's own text is the key, so two items with the same text share one
            // selection state. name is a String, so remove resolves to remove(Object) and drops
            // the first matching entry, not an index.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = checkBox.getText().toString();
                    if(selectedItems.contains(name)) {
                        selectedItems.remove(name);
                    } else {
                        selectedItems.add(name);
                    }
                }
            });
        }
    }

    private ArrayList<String> items;
    private ArrayList<String> selectedItems;

    public SelectionAdapter(ArrayList<String> items, ArrayList<String> selectedItems) {
        this.items = items;
        this.selectedItems = selectedItems;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never shared between positions.
        return position;
    }

    @Override
    public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new SelectionViewHolder(inflater.inflate(R.layout.row_item_selection, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SelectionViewHolder) holder, position);
    }

    public void bindViewHolder(SelectionViewHolder holder, int position) {

        String item = items.get(position);

        holder.checkBox.setText(item);
        // The tick is taken from selectedItems, not from the box's previous state, so a rebind
        // always matches the list.
        holder.checkBox.setChecked(selectedItems.contains(item));
    }

    /**
     * Both lists are swapped by reference; call a notify method afterwards for the rows to redraw.
     */
    public void updateItems(ArrayList<String> items, ArrayList<String> selectedItems) {
        this.items = items;
        this.selectedItems = selectedItems;
    }

    /**
     * This is the same list object that was passed in, not a copy, so the caller's list already
     * reflects every toggle.
     */
    public ArrayList<String> getSelectedItems() {
        return selectedItems;
    }
}
