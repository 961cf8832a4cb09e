package com.raven.fieldforce.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes errors to the system log.
 */
public class ErrorLogger {

    public ErrorLogger() {
    }

    /**
     * The context is not needed to write to the system log.
     */
    public ErrorLogger(Context context) {
        this();
    }

    /**
     * message may be null (an exception without a message), which the system log does not accept.
     */
    public void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
