/*
 * Parses the numeric text of vehicle time fields and hands it to AppUtility's formatters;
 * non-numeric text, or a day count above the int range, throws NumberFormatException.
 */
package com.cc.ccdtdiagapp.utilities.others;

/**
 * Formats the vehicle time fields of a version response.
 */
public class TimeUtility {

    /** Days since 1970-01-01 as "dd/MM/yyyy". */
    public static String timeInDaysSH(String days) {
        return AppUtility.msToCalendarDays(Integer.parseInt(days));
    }

    /** Milliseconds within a day as "HH:mm:ss". */
    public static String timeinMsSH(String ms) {
        return AppUtility.formatHHMMSS(Long.parseLong(ms));
    }
}
