package com.tellenix.glservice.conversions;

import com.tellenix.lm.binary.DateUtil;
import com.tellenix.lm.binary.Timestamp;

import java.util.Date;

/**
 * Writes timestamps and dates as text for the log, in the form {@link Timestamp#toString()}
 * uses: {@code yyyy-MM-dd HH:mm:ss} in the JVM's time zone, {@code PERMANENT} for a value that
 * never comes, the number itself for a sequence timestamp.
 */
public final class TimestampConversions {

    private TimestampConversions() {
    }

    /**
     * @param timestamp a timestamp, or null
     * @return the timestamp as text, or null for null
     */
    public static String formatTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toString();
    }

    /**
     * @param date a date
     * @return the date as text; {@code PERMANENT} for the permanent date of {@link DateChecks}
     */
    public static String formatDate(Date date) {
        return DateChecks.isPermanentDate(date) ? "PERMANENT" : DateUtil.toDateTime(date);
    }
}
