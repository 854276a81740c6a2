/*
 * Converts between Date values and the server's timestamp text in both directions, each through a
 * formatter from getServerDateFormat, and measures the span between two dates in any TimeUnit.
 */
package com.veldavex.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The server writes timestamps as "yyyy-MM-dd HH:mm:ss" in US Eastern time (EDT in summer, EST in
 * winter).
 */
public class DateTime {
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SERVER_TIME_ZONE = "America/New_York";

    /**
     * A new formatter per call, because SimpleDateFormat holds mutable parse state and is not
     * thread-safe; Locale.US keeps the digits and separators fixed whatever the device locale is.
     */
    private static SimpleDateFormat getServerDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE));
        return dateFormat;
    }

    /**
     * Reads a server timestamp as Eastern time, so "2024-07-01 12:00:00" is 16:00 UTC. Text that
     * does not match the format throws ParseException.
     */
    public static Date convertEdtToLocal(String timestamp) throws ParseException {
        return getServerDateFormat().parse(timestamp);
    }

    /**
     * Writes the date back in the server's format and time zone; a null date gives "".
     */
    public static String convertDateToEdtString(Date date) {
        if (date == null) {
            return "";
        }
        return getServerDateFormat().format(date);
    }

    /**
     * The time from date1 to date2 in the given unit, truncated. A null date throws
     * NullPointerException.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Negative when date2 is earlier; convert truncates toward zero, so -90000 ms in MINUTES
        // gives -1.
        long diffInMillis = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }
}
