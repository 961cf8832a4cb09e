package com.raven.fieldforce.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raven.fieldforce.app.MyApp;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityHelper {

    private static ConnectivityHelper instance;

    private ConnectivityHelper() {
    }

    public static synchronized ConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new ConnectivityHelper();
        }
        return instance;
    }

    /**
     * True when the active network is connected. The ConnectivityManager is looked up on each call
     * rather than kept, so it always belongs to the current application context.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isConnected();
    }
}
