/*
 * Static getters and setters over one private SharedPreferences file named "RAS", reached through
 * MyApp.getContext(), which must be ready before any call. Each setter opens its own editor and
 * calls apply(), so later reads see the value at once while the disk write runs in the background.
 * Getters return a fixed default when a key is absent. saveUser and getUser store and rebuild the
 * signed-in User, and single-field accessors such as setUserName and getTeams read and write the
 * same keys.
 */
package com.raven.fieldforce.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.raven.fieldforce.app.MyApp;
import com.raven.fieldforce.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * PreferenceStore - shared preference store for all preferences
 */

public class PreferenceStore {
    public static final String TAG = "com.raven.fieldforce.utils.c";

    /**
     * Removes every key, including the stored user, passcode, counters and FCM token, so getUser
     * returns null afterwards.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        editor.apply();
    }

    public static void setWrongPasscodeCount(int count) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("wrongPasscodeCount", count);
        editor.apply();
    }


    /**
     * getAppVersions reads these back as {updateVersion, mandatoryVersion}.
     */
    public static void setAppVersions(long updateVersion, long  mandatoryVersion) {

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("updateVersion", updateVersion);
        editor.putLong("mandatoryVersion", mandatoryVersion);
        editor.apply();
    }

    public static long[] getAppVersions() {
        SharedPreferences pref = getPreferences();
        // -1 in either slot means that version was never stored.
        long[] versions = {-1,-1};
        versions[0] = pref.getLong("updateVersion", (long) -1);
        versions[1] = pref.getLong("mandatoryVersion", (long) -1);

        return versions;
    }

    /**
     * Latitude and longitude are narrowed from double to float, so only about seven significant
     * digits survive.
     */
    public static void saveHomeLastFocus(LatLng position, float zoom) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat("homeLastFocusedLat", (float) position.latitude);
        editor.putFloat("homeLastFocusedLng", (float) position.longitude);
        editor.putFloat("homeLastFocusedZoom", zoom);

        editor.apply();
    }

    /**
     * Each value defaults to -1000 when nothing was saved. For latitude and longitude this lies
     * outside the valid range, so callers can tell that no focus was stored.
     */
    public static HashMap<String, Float> getHomeLastFocus() {
        HashMap<String, Float> latLngZoom = new HashMap<>();
        SharedPreferences pref = getPreferences();
        latLngZoom.put("homeLastFocusedLat", pref.getFloat("homeLastFocusedLat", -1000));
        latLngZoom.put("homeLastFocusedLng", pref.getFloat("homeLastFocusedLng", -1000));
        latLngZoom.put("homeLastFocusedZoom", pref.getFloat("homeLastFocusedZoom", -1000));
        return latLngZoom;
    }

    /**
     * List fields are stored as string sets, so order and duplicates are lost: ["b","a","a"] comes
     * back as two entries in any order. A null list skips its key, which leaves any set written
     * earlier in place.
     */
    public static void saveUser(User user) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("userId", user.userId);
        editor.putString("userName", user.userName);
        editor.putString("userEmail", user.userEmail);
        editor.putString("userPhoneNumber", user.userPhoneNumber);
        editor.putString("userPic", user.userPic);
        editor.putBoolean("isActive", user.isActive);
        editor.putString("userType", user.userType);

        if (user.organizations != null) {
            editor.putStringSet("organizations", new HashSet<>(user.organizations));
        }

        if (user.teams != null) {
            editor.putStringSet("teams", new HashSet<>(user.teams));
        }

        if (user.designations != null) {
            editor.putStringSet("designations", new HashSet<>(user.designations));
        }

        editor.apply();
    }

    public static void setUserPasscode(String passcode) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("userPasscode", passcode);
        editor.apply();
    }

    /**
     * A missing or blank userId means no stored user and returns null. The other fields fall back
     * to null, false or "public", and list fields stay unset when no set was stored.
     */
    public static User getUser() {
        SharedPreferences pref = getPreferences();

        String userId = pref.getString("userId", null);
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        User user = new User();
        user.userId = userId;
        user.userName = pref.getString("userName", null);
        user.userEmail = pref.getString("userEmail", null);
        user.userPhoneNumber = pref.getString("userPhoneNumber", null);
        user.userPic = pref.getString("userPic", null);
        user.isActive = pref.getBoolean("isActive", false);
        user.userType = pref.getString("userType", "public");

        Set<String> userTempGroup = pref.getStringSet("organizations", null);
        if (userTempGroup != null) {
            user.organizations = new ArrayList<>(userTempGroup);
        }

        userTempGroup = pref.getStringSet("teams", null);
        if (userTempGroup != null) {
            user.teams = new ArrayList<>(userTempGroup);
        }

        userTempGroup = pref.getStringSet("designations", null);
        if (userTempGroup != null) {
            user.designations = new ArrayList<>(userTempGroup);
        }

        return user;
    }

    public static void setInitialTourStatus(boolean status) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("initialTourStatus", status);
        editor.apply();
    }

    public static boolean getInitialTourStatus() {
        return getPreferences().getBoolean("initialTourStatus", false);
    }

    /**
     * Writes the same key that saveUser uses, so getUser and getUserName both see the new name.
     */
    public static void setUserName(String userName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("userName", userName);
        editor.apply();
    }

    public static void setPasscodeMode(boolean passcodeMode) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("passcodeMode", passcodeMode);
        editor.apply();
    }

    public static void setFcmToken(String token) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("fcmToken", token);
        editor.apply();
    }

    public static void setNotificationOn(boolean notificationOn) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("isNotificationOn", notificationOn);
        editor.apply();
    }

    /**
     * Defaults to true, while the other boolean flags here default to false.
     */
    public static boolean isNotificationOn() {
        return getPreferences().getBoolean("isNotificationOn", true);
    }

    public static void setNewUser(boolean newUser) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("isNewUser", newUser);
        editor.apply();
    }

    public static boolean isNewUser() {
        return getPreferences().getBoolean("isNewUser", false);
    }

    public static boolean isPasscodeMode() {
        return getPreferences().getBoolean("passcodeMode", false);
    }

    public static String getUserPasscode() {
        return getPreferences().getString("userPasscode", null);
    }

    public static int getWrongPasscodeCount() {
        return getPreferences().getInt("wrongPasscodeCount", 0);
    }

    public static String getFcmToken() {
        return getPreferences().getString("fcmToken", null);
    }

    /**
     * Returns a new list on each call, or null when no teams were saved.
     */
    public static ArrayList<String> getTeams() {
        Set<String> userTempGroup = getPreferences().getStringSet("teams", null);
        if (userTempGroup != null) {
            return new ArrayList<>(userTempGroup);
        }
        return null;
    }

    public static String getUserName() {
        return getPreferences().getString("userName", null);
    }

    public static String getUserType() {
        return getPreferences().getString("userType", "public");
    }

    /**
     * Every method goes through this file, so all of them share one store.
     */
    private static SharedPreferences getPreferences() {
        return MyApp.getContext().getSharedPreferences("RAS", Context.MODE_PRIVATE);
    }
}
