package com.tellenix.glservice.conversions;

import com.tellenix.lm.binary.DateUtil;
import com.tellenix.lm.binary.Timestamp;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between the service's dates, the message library's {@link Timestamp}s and the
 * expiration dates that license features carry as text. Permanent values map onto one another:
 * a permanent timestamp gives the permanent date of {@link DateChecks}, and that gives the
 * expiration date {@code "permanent"}.
 */
public final class DateConversions {

    /** A feature's expiration date: day, three-letter month and year, such as 31-Dec-2025. */
    private static final DateTimeFormatter EXPIRATION_DATE = DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.US);

    private DateConversions() {
    }

    /**
     * @param timestamp a timestamp
     * @return the permanent date for a permanent timestamp, else the date of the timestamp
     *         ({@code null} for a sequence number, which is no time)
     */
    public static Date toDate(Timestamp timestamp) {
        return timestamp.isPermanent() ? DateChecks.getDefaultDate() : timestamp.toDate();
    }

    /**
     * Writes a date as a feature's expiration date: {@code "permanent"} for the permanent date,
     * else the day the date falls on in the JVM's time zone, in lower case, such as
     * {@code "31-dec-2025"}.
     *
     * @param date a date
     * @return the expiration date text
     */
    public static String toExpirationDate(Date date) {
        if (DateChecks.isPermanentDate(date)) {
            return DateChecks.PERMANENT_TEXT;
        }
        return EXPIRATION_DATE.format(date.toInstant().atZone(ZoneId.systemDefault())).toLowerCase(Locale.US);
    }

    /**
     * @param date a date, or null
     * @return true if no date is set
     */
    public static boolean isUnset(Date date) {
        return date == null;
    }

    /**
     * @param date a date
     * @param seconds an interval in seconds
     * @return a new date that many seconds after the given one
     */
    public static Date addInterval(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * Reads a feature's date, such as {@code "31-dec-2025"}, as the start of that day in the given
     * time zone.
     *
     * @param date the date text, {@code "permanent"}, or null or empty for none
     * @param timezone a time zone id; the JVM's time zone where it is null or no zone id
     * @return the start of the day, the permanent date for {@code "permanent"}, or null for none
     * @throws IllegalArgumentException if the text is no date
     */
    public static Date toDate(String date, String timezone) {
        return startOfDay(date, timezone, 0);
    }

    /**
     * Reads a feature's expiration date, such as {@code "31-dec-2025"}, as the last millisecond of
     * that day in the given time zone: the feature may be used until the day ends.
     *
     * @param date the date text, {@code "permanent"}, or null or empty for none
     * @param timezone a time zone id; the JVM's time zone where it is null or no zone id
     * @return the end of the day, the permanent date for {@code "permanent"}, or null for none
     * @throws IllegalArgumentException if the text is no date
     */
    public static Date toExpiryDate(String date, String timezone) {
        Date next = startOfDay(date, timezone, 1);
        return next == null || DateChecks.isPermanentDate(next) ? next : new Date(next.getTime() - 1);
    }

    private static Date startOfDay(String date, String timezone, int daysLater) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        Date utc;
        try {
            utc = DateUtil.parseFlexDate(date, true);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (utc == null) {
            return DateChecks.getDefaultDate();
        }
        LocalDate day = utc.toInstant().atZone(ZoneOffset.UTC).toLocalDate().plusDays(daysLater);
        ZoneId zone;
        try {
            zone = ZoneId.of(timezone);
        } catch (RuntimeException e) {
            zone = ZoneId.systemDefault();
        }
        return Date.from(day.atStartOfDay(zone).toInstant());
    }
}
