package com.tellenix.glservice;

import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.lm.binary.Timestamp;

import java.util.Date;

/**
 * Timestamps and dates as the log and the builders use them: text for a timestamp, the
 * permanent date that stands for "never", and reading a date from text.
 */
public final class TimestampFormatter {

    private TimestampFormatter() {
    }

    /**
     * @param timestamp a timestamp, or null
     * @return the timestamp as text, or null for null
     */
    public static String format(Timestamp timestamp) {
        return TimestampConversions.formatTimestamp(timestamp);
    }

    /**
     * @param date a date, or null
     * @return true if the date is the permanent date
     */
    public static boolean isPermanent(Date date) {
        return DateChecks.isPermanentDate(date);
    }

    /**
     * @return a new permanent date, the default of a date that never comes
     */
    public static Date defaultDate() {
        return DateChecks.getDefaultDate();
    }

    /**
     * Reads a date: {@code permanent}, a day, or a day and time (see {@link DateChecks#parseDate}).
     *
     * @param text the date, or null or blank for none
     * @return the date read, or null if the text is null or blank
     * @throws IllegalArgumentException if the text is no date
     */
    public static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return DateChecks.parseDate(text);
    }
}
