/*
 * Static helpers for the screens: the distance in metres between two Firestore GeoPoints via
 * Android Location, a six-band rating of a distance, HTML-coloured Spanned text, two-digit padding
 * that DateUtils uses for its date keys, fixed weekday lists and a check of the device's
 * automatic-time setting. formatDistanceHtml uses the same bands as getProximityLabel and adds a
 * coloured label holding the distance text from formatDistanceText.
 */
package com.raven.fieldforce.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import com.google.firebase.firestore.GeoPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AppUtils {

    /**
     * Returns the straight-line distance in metres as Location.distanceTo computes it; the
     * provider names only label the two temporary Location objects.
     */
    public static float distanceBetween(GeoPoint p1, GeoPoint p2) {
        Location locationA = new Location("point A");
        locationA.setLatitude(p1.getLatitude());
        locationA.setLongitude(p1.getLongitude());
        Location locationB = new Location("point B");
        locationB.setLatitude(p2.getLatitude());
        locationB.setLongitude(p2.getLongitude());
        return locationA.distanceTo(locationB);
    }


    /**
     * The text is put between the font tags without escaping, so any markup inside it is
     * interpreted too.
     */
    public static Spanned toRedHtml(String distance) {
        return Html.fromHtml("<font color=#9E040A>" + distance + "</font>");
    }


    /**
     * Each band includes its upper edge: 50 gives "Perfect", 80 gives "Near", 80.5 gives "Okay",
     * and anything over 2500 gives "Too Far"; negative values fall into "Perfect".
     */
    public static String getProximityLabel(double distance) {
        if (distance <= 50) {
            return "Perfect";
        } else if (distance <= 80) {
            return "Near";
        } else if (distance <= 100) {
            return "Okay";
        } else if (distance <= 1000) {
            return "Not Okay";
        } else if (distance <= 2500) {
            return "Far";
        } else {
            return "Too Far";
        }
    }

    /**
     * Pads to at least two digits: 5 gives "05", 12 stays "12", and 123 stays "123".
     */
    public static String formatTwoDigits(int time) {
        return new DecimalFormat("00").format(time);
    }

    public static ArrayList<String> getFridayList() {
        ArrayList<String> presetList = new ArrayList<>();
        presetList.add("Friday");
        return presetList;
    }


    /**
     * Reads the automatic date and time setting from Settings.Global on API 17 and later and from
     * Settings.System before that; a missing value counts as 0 and reports false.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }


    public static Spanned formatDistanceHtml(double distance) {
        int proximity = (int)distance;

        // The "Too Far" label in #9E040A is kept only when no band below matches, that is, above
        // 2500.
        String htmlStr = "Too Far(" + formatDistanceText(proximity) + ")";
        Spanned result = Html.fromHtml("<font color=#9E040A>" + htmlStr + "</font>");


        // The distance is truncated toward zero before banding, so 50.9 is still "Perfect". The
        // three nearest bands use #06743D and the rest use #9E040A. For example, 1500.7 becomes
        // 1500 and then "Far(1km)".
        if (proximity <= 50) {
            htmlStr = "Perfect(" + formatDistanceText(proximity) + ")";
            result = Html.fromHtml("<font color=#06743D>" + htmlStr + "</font>");
        } else if (proximity <= 80) {
            htmlStr = "Near(" + formatDistanceText(proximity) + ")";
            result = Html.fromHtml("<font color=#06743D>" + htmlStr + "</font>");
        } else if (proximity <= 100) {
            htmlStr = "Okay(" + formatDistanceText(proximity) + ")";
            result = Html.fromHtml("<font color=#06743D>" + htmlStr + "</font>");
        } else if (proximity <= 1000) {
            htmlStr = "Not Okay(" + formatDistanceText(proximity) + ")";
            result = Html.fromHtml("<font color=#9E040A>" + htmlStr + "</font>");
        } else if (proximity <= 2500) {
            htmlStr = "Far(" + formatDistanceText(proximity) + ")";
            result = Html.fromHtml("<font color=#9E040A>" + htmlStr + "</font>");
        }
        return result;
    }


    private static String formatDistanceText(int proximity) {
        // Kilometres use integer division, so 1999 shows "1km" and 2500 shows "2km".
        return proximity < 1000 ? proximity + "m" : (proximity / 1000) + "km";
    }

    /**
     * Seven entries, ordered from Friday through Thursday.
     */
    public static ArrayList<String> getWeekDays() {
        ArrayList<String> presetList = new ArrayList<>();
        presetList.add("Friday");
        presetList.add("Saturday");
        presetList.add("Sunday");
        presetList.add("Monday");
        presetList.add("Tuesday");
        presetList.add("Wednesday");
        presetList.add("Thursday");
        return presetList;
    }

    public static Spanned toSpanned(String text) {
        return Html.fromHtml(text);
    }

    public static Spanned toRedHtml2(String text) {
        return Html.fromHtml("<font color=#9E040A>" + text + "</font>");
    }
}
