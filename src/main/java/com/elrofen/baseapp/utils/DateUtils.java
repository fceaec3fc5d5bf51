/*
 * Gives the start of the current day in the device's default time zone, as epoch milliseconds.
 */
package com.elrofen.baseapp.utils;

import java.util.Calendar;

public class DateUtils {

    /** Today's start (00:00 local time) in milliseconds. */
    public static long getDayTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is the 24-hour field, so afternoon times also reset to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
