package com.raven.fieldforce.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.raven.fieldforce.R;

/**
 * Base of the app's screens: alerts, toasts, a blocking progress dialog and debug logging. The
 * helpers do nothing once the fragment has left its activity, since results of remote calls can
 * arrive after that.
 */
public class BaseDialogFragment extends DialogFragment {

    private ProgressDialog progressDialog;
    /**
     * One toast reused for the app name, so that repeated calls (a bottom sheet reports every
     * slide step) keep showing the same toast instead of queueing new ones.
     */
    private Toast appNameToast;

    /**
     * Shows the non-cancelable progress dialog; a second call while it shows changes nothing.
     */
    public void showLoadingProgress() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading_please_wait));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showProgress() {
        showLoadingProgress();
    }

    /**
     * Safe to call when no progress is showing.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showAlert(int messageRes) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        showAlert(context.getString(messageRes));
    }

    public void showAlert(String message) {
        showAlert(null, message);
    }

    /**
     * An OK alert; a null title shows none.
     */
    public void showAlert(String title, String message) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showToast(int messageRes) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showAppNameToast() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (appNameToast == null) {
            appNameToast = Toast.makeText(context, R.string.app_name, Toast.LENGTH_SHORT);
        }
        appNameToast.show();
    }

    /**
     * For actions that are not built yet.
     */
    public void showWorkingProgress() {
        showToast(R.string.working_progress);
    }

    public void showMessage(int messageRes) {
        showToast(messageRes);
    }

    public void showError(String message) {
        showAlert(message);
    }

    public void showErrorMessage(int messageRes) {
        showAlert(messageRes);
    }

    public void logDebug(String message) {
        Log.d(getClass().getSimpleName(), String.valueOf(message));
    }

    public void printLog(String message) {
        logDebug(message);
    }
}
