/*
 * Converts dates and times in the device's default time zone. It builds yyyyMMdd and yyyyMM keys
 * with AppUtils.formatTwoDigits, formats and parses through a fixed set of US-locale
 * SimpleDateFormat patterns chosen by name, converts between 12- and 24-hour time text, gives
 * midnight of today and tomorrow, and compares two-int pairs into short codes. parseDate and
 * buildDate return the epoch Date(0) rather than null when input can't be parsed, so callers must
 * test for that value. Each call makes its own Calendar and SimpleDateFormat, so no mutable state
 * is shared.
 */
package com.raven.fieldforce.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static final String TAG = "com.raven.fieldforce.utils.d";


    /**
     * Calendar months are 0-based, hence the +1: March 2024 gives "202403".
     */
    public static String getYearMonthKey() {
        Calendar cal = getCalendar();
        int month1to12 = cal.get(Calendar.MONTH) + 1;
        return cal.get(Calendar.YEAR) + AppUtils.formatTwoDigits(month1to12);
    }


    /**
     * Takes a 24-hour hour and a minute. Hour 0 with minute 5 gives "12:05 AM", 12 gives "12:00
     * PM" and 13 gives "01:00 PM". Hours above 23 are not range-checked.
     */
    public static String formatTime(int hh, int mm) {
        boolean isTimeAM = hh <= 11;
        hh = hh <= 11 ? hh : hh - 12;

        hh = (hh == 0) ? 12 : hh;

        return AppUtils.formatTwoDigits(hh) + ":" + AppUtils.formatTwoDigits(mm) + " " + (isTimeAM ? "AM" : "PM");
    }

    /**
     * The key is yyyyMMdd with the 1-based month, as in getYearMonthKey and parseDate, so 5 March
     * 2024 gives "20240305".
     */
    public static String formatDateKey(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month1to12 = cal.get(Calendar.MONTH) + 1;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        return String.valueOf(year) + AppUtils.formatTwoDigits(month1to12) + AppUtils.formatTwoDigits(dayOfMonth);
    }

    /**
     * type picks a pattern by alias, "format1" to "format13". Unlike parseDate, the pattern text
     * itself is not accepted, and an unknown alias returns null. Locale.US keeps month and day
     * names in English, so "format2" gives "March 05, 2024".
     */
    public static String formatDate(Date date, String type) {
        SimpleDateFormat dateFormat = null;

        switch (type) {
            case "format1":
                dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                break;
            case "format2":
                dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                break;
            case "format3":
                dateFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
                break;
            case "format4":
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            case "format5":
                dateFormat = new SimpleDateFormat("MMM dd, yy", Locale.US);
                break;
            case "format6":
                dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                break;
            case "format7":
                dateFormat = new SimpleDateFormat("dd MMMM,yyyy", Locale.US);
                break;
            case "format8":
                dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                break;
            case "format9":
                dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
                break;
            case "format10":
                dateFormat =new SimpleDateFormat("hh:mm aa", Locale.US);
                break;
            case "format11":
                dateFormat =new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.US);
                break;
            case "format12":
                dateFormat =new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;
            case "format13":
                dateFormat =new SimpleDateFormat("EEEE", Locale.US);
                break;
            default:
                return null;
        }
        return dateFormat.format(date);
    }

    /**
     * Compares two {first, second} pairs in that order. A wrong length gives "U". A fully negative
     * parent with a fully positive child gives "A". Any other negative value gives "U". Otherwise
     * the result is "P" when the child is strictly later and "L" when it is equal or earlier.
     */
    public static String getRelationCode(int[] parent, int[] child) {

        if (parent.length != 2 || child.length != 2) {
            return "U";
        }

        // Both child values must be above zero, so parent {-1,-1} with child {0,30} skips this
        // check and returns "U" below.
        if (parent[0] < 0 && parent[1] < 0 && child[0] > 0 && child[1] > 0) {
            return "A";
        }

        if (parent[0] < 0 || parent[1] < 0 || child[0] < 0 || child[1] < 0) {
            return "U";
        }


        // Example: parent {9,30} with child {9,45} gives "P"; child {9,30} gives "L".
        if (child[0] > parent[0]) {
            return "P";
        } else if (child[0] == parent[0]) {
            if (child[1] > parent[1]) {
                return "P";
            } else {
                return "L";
            }
        } else {
            return "L";
        }


    }

    /**
     * month1to12 is 1-based. The three values become a yyyyMMdd string for parseDate, so a failed
     * parse yields Date(0).
     */
    public static Date buildDate(int year, int month1to12, int dayOfMonth) {
        return DateUtils.parseDate(
                String.valueOf(year) +
                        AppUtils.formatTwoDigits(month1to12) +
                        AppUtils.formatTwoDigits(dayOfMonth)
        );
    }

    public static Date parseDate(String date) {
        return parseDate(date, "format6");
    }

    /**
     * type may be an alias or the pattern text itself, such as "format4" or "yyyy-MM-dd".
     * "format13" and unknown names leave dateFormat null.
     */
    public static Date parseDate(String date, String type) {
        SimpleDateFormat dateFormat = null;
        Date parsedDate = null;
        switch (type) {
            case "format1":
            case "dd-MM-yyyy":
                dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                break;
            case "format2":
            case "MMMM dd, yyyy":
                dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                break;
            case "format3":
            case "MMM yyyy":
                dateFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
                break;
            case "format4":
            case "yyyy-MM-dd":
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            case "format5":
            case "MMM dd, yy":
                dateFormat = new SimpleDateFormat("MMM dd, yy", Locale.US);
                break;
            case "format6":
            case "yyyyMMdd":
                dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                break;
            case "format7":
            case "dd MMMM,yyyy":
                dateFormat = new SimpleDateFormat("dd MMMM,yyyy", Locale.US);
                break;
            case "format8":
            case "MMM dd yyyy":
                dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                break;
            case "format9":
            case "dd MMMM yyyy":
                dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
                break;
            case "format10":
            case "hh:mm aa":
                dateFormat =new SimpleDateFormat("hh:mm aa", Locale.US);
                break;
            case "format11":
            case "MMM dd, yyyy hh:mm aa":
                dateFormat =new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.US);
                break;
            case "format12":
            case "MMM dd, yyyy":
                dateFormat =new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                break;

        }
        if (dateFormat != null) {
            try {
                parsedDate = dateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A parse failure and an unknown type both give Date(0), 1 January 1970 UTC, and never
        // null.
        return parsedDate != null ? parsedDate : new Date(0);
    }

    /**
     * Returns {year, month 1–12, day} in the default time zone; the initial values are always
     * overwritten.
     */
    public static int[] toDateParts(Date date) {
        int[] ymd = {2018,1,1};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        ymd[0] = cal.get(Calendar.YEAR);
        ymd[1] = 1 + cal.get(Calendar.MONTH);
        ymd[2] = cal.get(Calendar.DAY_OF_MONTH);
        return ymd;
    }

    public static String formatLongDate(Date date) {
        return formatDate(date, "format2");
    }

    /**
     * Uses the same pair ordering as getRelationCode with other codes. A wrong length gives "U", a
     * fully negative start with a fully positive end gives "PO", and any other negative gives "U".
     * Otherwise "EO" means end is strictly after start and "TO" means end equals or precedes it.
     * Example: start {22,0} with end {6,0} gives "TO"; start {9,0} with end {17,30} gives "EO".
     */
    public static String getRangeOrderCode(int[] start, int[] end) {

        if (start.length != 2 || end.length != 2) {
            return "U";
        } else {
            if (start[0]<0 && start[1]<0 && end[0]>0 && end[1]>0) {
                return "PO";
            } else if ((start[0]<0 || start[1]<0 || end[0]<0 || end[1]<0)) {
                return "U";
            } else if (end[0] < start[0]) {
                return "TO";
            } else if (end[0]== start[0]) {
                if(end[1] <= start[1]) {
                    return "TO";
                } else {
                    return "EO";
                }
            } else {
                return "EO";
            }
        }
    }

    /**
     * Sets hour, minute, second and millisecond to zero on the current day in the default time
     * zone.
     */
    public static Date getStartOfToday() {
        Calendar now = getCalendar();
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The six-argument set leaves the millisecond field unchanged, so it has to be cleared
        // separately.
        now.set(Calendar.MILLISECOND, 0);
        return now.getTime();
    }

    /**
     * Parses "h:mm AM/PM" text into {hour 0–23, minute}, with -1 for any part not found. "09:15
     * PM" gives {21,15}. "14:20" gives {14,-1}, because minutes are read only when a space follows
     * them. Null or non-numeric text is caught and keeps whatever was already parsed, so "ab:cd"
     * gives {-1,-1}.
     */
    public static int[] parseTimeParts(String str) {
        int[] hhMM = {-1,-1};

        try {
            if (str.contains(":")) {
                String[] splitStrs = str.split(":");
                if (splitStrs.length > 0) {
                    hhMM[0] = Integer.parseInt(splitStrs[0]);
                    if (splitStrs.length > 1 && splitStrs[1].contains(" ")) {
                        splitStrs = splitStrs[1].split(" ");
                        if (splitStrs.length > 0) {
                            hhMM[1] = Integer.parseInt(splitStrs[0]);
                            // converts the 12-hour clock to 24 hours: 12 PM stays 12, 12 AM becomes 0
                            if (splitStrs.length > 1 && splitStrs[1].equalsIgnoreCase("PM") && hhMM[0] < 12) {
                                hhMM[0] += 12;
                            } else if (splitStrs.length > 1 && splitStrs[1].equalsIgnoreCase("AM") && hhMM[0] == 12) {
                                hhMM[0] = 0;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hhMM;
    }

    /**
     * Builds the date key of the given date, as formatDateKey does for a calendar.
     * @param date
     * @return
     */
    public static String toDateKey(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return formatDateKey(cal);
    }


    public static Date getStartOfTomorrow() {
        Calendar now = getCalendar();
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        now.set(Calendar.MILLISECOND, 0);
        // add rolls over month and year ends, so 31 December gives 1 January of the next year.
        now.add(Calendar.DAY_OF_MONTH,1);
        return now.getTime();
    }


    /**
     * A fresh instance per call in the default zone and locale, so no two helpers share a mutable
     * Calendar.
     */
    private static Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
