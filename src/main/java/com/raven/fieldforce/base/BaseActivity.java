package com.raven.fieldforce.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.raven.fieldforce.R;
import com.raven.fieldforce.login.PasscodeDialog;
import com.raven.fieldforce.utils.ErrorLogger;
import com.raven.fieldforce.utils.PreferenceStore;

/**
 * Base of the app's activities: toolbar title, logging, the passcode lock and the update dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set by the subclasses that log errors.
     */
    protected ErrorLogger logger;

    /**
     * The update dialog on screen, if any, so a new update check replaces it instead of stacking a
     * second one.
     */
    private AlertDialog updateDialog;

    /**
     * Plain activity title. Activities with their own toolbar override this.
     */
    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void logDebug(String message) {
        Log.d(getClass().getSimpleName(), String.valueOf(message));
    }

    /**
     * With the passcode on, shows the PasscodeDialog in unlock mode (keyForPasscode 1) under the
     * "PasscodeFragment" tag that the activities' back handling looks for. It is called at launch
     * and from onStop, after the state is saved, hence the commit that allows state loss.
     */
    public void lockApp() {
        if (!PreferenceStore.isPasscodeMode()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("PasscodeFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment passcodeDialog = new PasscodeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("keyForPasscode", 1);
        passcodeDialog.setArguments(bundle);
        ft.add(passcodeDialog, "PasscodeFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * The installed version is below the mandatory one. The dialog cannot be cancelled and its
     * button opens the store page without closing it, so the app goes no further.
     */
    public void showForcedUpdateDialog() {
        dismissUpdateDialog();
        updateDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update, null)
                .create();
        updateDialog.show();
        updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
    }

    /**
     * A newer version exists but is not required. Update opens the store page; Later runs onLater,
     * which lets the caller go on.
     */
    public void showOptionalUpdateDialog(DialogInterface.OnClickListener onLater) {
        dismissUpdateDialog();
        updateDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.update_available_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(R.string.later, onLater)
                .create();
        updateDialog.show();
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * The Play Store app when it is installed, otherwise the store's web page.
     */
    private void openStorePage() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
