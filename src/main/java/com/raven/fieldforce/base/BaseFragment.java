package com.raven.fieldforce.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.InitialActivity;

/**
 * Base of the full-screen dialogs of the sign-in flow (login, passcode, interrupted setup): the
 * screen helpers plus titled alerts, the dialog theme and the way to the home screen.
 */
public class BaseFragment extends BaseDialogFragment {

    public void showAlert(int titleRes, int messageRes) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        showAlert(context.getString(titleRes), context.getString(messageRes));
    }

    /**
     * The theme for the dialog built in onCreateDialog, as set with setStyle.
     */
    public int getDialogTheme() {
        return getTheme();
    }

    /**
     * Opens HomeActivity. From the splash this goes through InitialActivity.openHome(), which also
     * closes the splash once home is up; elsewhere HomeActivity is started the same way.
     */
    public void goHome() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof InitialActivity) {
            ((InitialActivity) activity).openHome();
        } else {
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Closes this dialog; the screen underneath stays.
     */
    public void dismissFragment() {
        dismissAllowingStateLoss();
    }
}
