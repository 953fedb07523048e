/*
 * Turns epoch milliseconds, given as a decimal string, into "dd-MM-yyyy HH:mm" text in the default
 * time zone. The formatter is built once, so later changes to dateFormat have no effect, and a
 * non-numeric string throws NumberFormatException.
 */
package com.obralix.callrecorder.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarUtils {
    public static String dateFormat = "dd-MM-yyyy HH:mm";

    private static SimpleDateFormat simpleDateFormat;

    static {
        simpleDateFormat = new SimpleDateFormat(dateFormat);
    }

    public static String convertMilliSecondsToFormattedDate(String milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(milliSeconds));
        return simpleDateFormat.format(calendar.getTime());
    }
}
