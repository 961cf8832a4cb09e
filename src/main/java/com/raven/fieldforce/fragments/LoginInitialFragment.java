/*
 * Shows the opening login screen, whose two buttons both hand control back to the hosting
 * InitialActivity through showLoginFragment. onCreateView inflates the layout and finds the
 * buttons, and onActivityCreated, which runs after it, attaches the click listeners to those
 * already-found views.
 */
package com.raven.fieldforce.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raven.fieldforce.InitialActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseDialogFragment;

public class LoginInitialFragment extends BaseDialogFragment{

    private InitialActivity activity;
    private View rootView;

    private TextView loginButton, registrationButton;

    public LoginInitialFragment(){
    }

    private void initViews(){
        loginButton = rootView.findViewById(R.id.login);
        registrationButton = rootView.findViewById(R.id.registration);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast assumes the host is an InitialActivity. Any other host throws a
        // ClassCastException here, before the layout is inflated.
        activity = (InitialActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_login_initial, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The same activity method serves both buttons. This one passes false and the
                // registration button passes true.
                activity.showLoginFragment(false);
            }
        });

        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                activity.showLoginFragment(true);
            }
        });
    }
}
