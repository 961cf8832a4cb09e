package com.raven.fieldforce.utils;

/**
 * Client ids for GoogleApiClient.Builder.enableAutoManage.
 */
public class GoogleApiHelper {

    /**
     * 0 is the id the sign-in client takes by default, so the ids handed out start at 1.
     */
    private static int nextClientId = 1;

    /**
     * A new id on every call: an activity can auto-manage only one client per id, and LoginFragment
     * builds a new client each time it asks for the phone number hint.
     */
    public static synchronized int getClientId() {
        return nextClientId++;
    }
}
