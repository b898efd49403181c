/*
 * Turns a Date into a UTC timestamp with milliseconds and no zone suffix; for example, epoch 0
 * becomes 1970-01-01T00:00:00.000.
 */
package co.brivalix.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates the way the analytics server reads them: UTC, yyyy-MM-dd'T'HH:mm:ss.SSS.
 */
public final class AnalyticsFormatterUtilities {
    private AnalyticsFormatterUtilities() { }

    public static String FormatEventDate(Date date) {
        // A new SimpleDateFormat is built on every call because that class is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
}
