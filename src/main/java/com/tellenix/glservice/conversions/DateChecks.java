package com.tellenix.glservice.conversions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Checks and reads the dates the service keeps in its records and writes in its JSON.
 * <p>
 * A date that never comes, such as the expiry of a permanent feature or of a user that does not
 * expire, is kept as the permanent date: the instant {@code Long.MAX_VALUE} milliseconds after
 * the epoch, which is what a permanent {@link com.tellenix.lm.binary.Timestamp} gives as
 * milliseconds. A date-only value is midnight UTC, the form in which JSON shows it without a
 * time.
 */
public final class DateChecks {

    /** The time of the permanent date, as {@code Timestamp.PERMANENT} milliseconds. */
    static final long PERMANENT_MILLIS = Long.MAX_VALUE;

    /** The word that stands for the permanent date in text, in any letter case. */
    static final String PERMANENT_TEXT = "permanent";

    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    private DateChecks() {
    }

    /**
     * @param date a date, or null
     * @return true if the date is the permanent date; false for any other date and for null
     */
    public static boolean isPermanentDate(Date date) {
        return date != null && date.getTime() == PERMANENT_MILLIS;
    }

    /**
     * @param date a date
     * @return true if the date is midnight UTC, so that it carries a day but no time
     */
    public static boolean isDateOnly(Date date) {
        return Math.floorMod(date.getTime(), MILLIS_PER_DAY) == 0;
    }

    /**
     * @return a new permanent date, the default expiry of what does not expire
     */
    public static Date getDefaultDate() {
        return new Date(PERMANENT_MILLIS);
    }

    /**
     * Reads a date as the service writes it: {@code "permanent"} in any letter case, a day such as
     * {@code "2025-12-31"} (midnight UTC), or a day and time such as
     * {@code "2025-12-31T10:15:30Z"}, with or without fractions of a second and with an offset
     * or, when it has none, in UTC. Blanks around the text are ignored.
     *
     * @param text the date
     * @return the date read
     * @throws IllegalArgumentException if the text is none of those forms
     */
    public static Date parseDate(String text) {
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase(PERMANENT_TEXT)) {
            return getDefaultDate();
        }
        try {
            if (trimmed.indexOf('T') < 0) {
                return Date.from(LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(trimmed);
            Instant instant = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? Instant.from(parsed)
                    : LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC);
            return Date.from(instant);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not a recognized date: " + text, e);
        }
    }
}
