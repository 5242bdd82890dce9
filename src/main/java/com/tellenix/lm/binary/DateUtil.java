package com.tellenix.lm.binary;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers of the message library: license ("flex") dates such as {@code "31-dec-2025"} or
 * {@code "permanent"}, the start of a day, and the text of a date and time.
 * <p>
 * A flex date names a whole day: a feature expiring on {@code "31-dec-2025"} may be used until
 * that day ends. Where a {@code gmt} flag is taken, days are those of GMT when it is set and of
 * the JVM default time zone otherwise.
 */
public class DateUtil {

    /**
     * Day, three-letter month and year joined by hyphens, in any letter case.
     */
    private static final Pattern FLEX_DATE = Pattern.compile("(\\d+)-([a-zA-Z]{3})-(\\d+)");

    /**
     * Indexed by month - 1: January is 0.
     */
    private static final String[] MONTH_NAMES = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

    /**
     * Text of {@link #toDateTime(Date)}.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    private DateUtil() {
    }

    /**
     * Returns whether a license expiration date has passed: true from the day after the named
     * day on, in the JVM default time zone. A missing or empty date and {@code "permanent"}
     * never expire; a date that can't be read counts as expired.
     *
     * @param expirationDate flex date, such as {@code "31-dec-2025"}
     * @return true if the date has passed or can't be read
     */
    public static boolean isFlexDateExpired(String expirationDate) {
        if (expirationDate == null || expirationDate.trim().length() == 0) {
            return false;
        }
        Date expiration;
        try {
            expiration = parseFlexDate(expirationDate, false);
        }
        catch (ParseException e) {
            return true;
        }
        return expiration != null && expiration.before(toStartOfDay(new Date(), false));
    }

    /**
     * Reads a flex date: day, month name and year joined by hyphens, such as
     * {@code "31-dec-2025"}, or {@code "permanent"}, in any letter case.
     *
     * @param text flex date
     * @param gmt  true to read the day in GMT, false in the JVM default time zone
     * @return the start of the named day, or {@code null} for {@code "permanent"}
     * @throws ParseException if the text is no flex date or names no real day
     */
    public static Date parseFlexDate(String text, boolean gmt) throws ParseException {
        if (text == null) {
            throw new ParseException("Not a date: null", 0);
        }
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase("permanent")) {
            return null;
        }
        Matcher m = FLEX_DATE.matcher(trimmed);
        if (!m.matches()) {
            throw new ParseException("Not a recognized date format: " + text, 0);
        }
        int month = monthNumber(m.group(2));
        if (month == 0) {
            throw new ParseException("Not a recognized month: " + text, m.start(2));
        }
        try {
            LocalDate day = LocalDate.of(Integer.parseInt(m.group(3)), month, Integer.parseInt(m.group(1)));
            return Date.from(day.atStartOfDay(zone(gmt)).toInstant());
        }
        catch (DateTimeException | IllegalArgumentException e) {
            // A day the month lacks, such as "31-feb-2025", or a year beyond the int or the Date
            // range.
            throw new ParseException("Not a valid date: " + text, 0);
        }
    }

    /**
     * Returns the date and time as text, {@code yyyy-MM-dd HH:mm:ss} in the JVM default time
     * zone, such as {@code "2025-12-31 23:59:59"}.
     *
     * @param date date and time
     * @return the text
     */
    public static String toDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).format(DATE_TIME);
    }

    /**
     * Returns the start (midnight) of the day that the date falls on.
     *
     * @param date date and time
     * @param gmt  true for the day in GMT, false in the JVM default time zone
     * @return the start of that day
     */
    public static Date toStartOfDay(Date date, boolean gmt) {
        ZoneId zone = zone(gmt);
        LocalDate day = Instant.ofEpochMilli(date.getTime()).atZone(zone).toLocalDate();
        return Date.from(day.atStartOfDay(zone).toInstant());
    }

    /**
     * @return 1 to 12, or 0 if the name is no month
     */
    private static int monthNumber(String name) {
        for (int i = 0; i < MONTH_NAMES.length; i++) {
            if (MONTH_NAMES[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static ZoneId zone(boolean gmt) {
        return gmt ? ZoneOffset.UTC : ZoneId.systemDefault();
    }
}
