/*
 * Displays an image, toolbar title and description passed in through the fragment's arguments.
 * onCreate reads the arguments, onCreateView inflates the layout and finds the views, and
 * onActivityCreated applies the values. That order is needed because populateInfo uses both the
 * views and the values.
 */
package com.raven.fieldforce.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseDialogFragment;

public class InformationFragment extends BaseDialogFragment {

    private HomeActivity activity;
    private View rootView;

    private ImageView infoImageView;
    private TextView descriptionView;

    /**
     * -1 marks no image, so the layout's own image stays.
     */
    private int imageResId = -1;
    private String title, description;

    public static InformationFragment newInstance() {
        return new InformationFragment();
    }

    private void initViews() {
        infoImageView = rootView.findViewById(R.id.infoImage);
        descriptionView = rootView.findViewById(R.id.description);
    }

    /**
     * Applies each piece only when it was supplied; missing ones leave the layout and toolbar as
     * they were.
     */
    private void populateInfo() {
        if (imageResId != -1) {
            infoImageView.setImageResource(imageResId);
        }
        if (title != null) {
            activity.setToolbarTitle(title);
        }
        if (description != null) {
            descriptionView.setText(description);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the navAboutUs item in the activity's navigation each time the fragment resumes.
        activity.navigationView.setCheckedItem(R.id.navAboutUs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_information, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are -1 for no image and null for no text, also when there are no arguments.
        if (getArguments() != null) {
            imageResId = getArguments().getInt("keyInfoImageResource", -1);
            title = getArguments().getString("keyInfoTitle", null);
            description = getArguments().getString("keyInfoDescription", null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateInfo();
    }
}
