package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamp wraps date/time information typically used as a file timestamp.
 * Unlike the standard java Date class, these timestamps can be in different
 * units of time - microseconds, milliseconds or seconds - or be sequence
 * numbers.
 */
public class Timestamp implements Comparable<Timestamp> {

    /**
     * Special time value indicating that an event never occurs.
     */
    public static long PERMANENT = Long.MAX_VALUE;

    /**
     * The timestamp amount in specified time units
     */
    private long amount;

    /**
     * The timestamp units
     */
    private PropTimeUnits units;

    /**
     * Constructor using the current time in seconds.
     */
    public Timestamp() {
        // The current time, truncated to whole seconds.
        this(PropTimeUnits.SECONDS);
    }

    /**
     * Copy constructor
     *
     * @param clone the Timestamp to copy
     */
    public Timestamp(Timestamp clone) {
        // A null clone throws NullPointerException. The raw amount and units are copied unchanged.
        this(clone.getTime(), clone.getUnits());
    }

    /**
     * Constructor using the current time.
     *
     * @param units the default units for this timestamp.
     */
    public Timestamp(PropTimeUnits units) {
        this(new Date(), units);
    }

    /**
     * Constructor using the supplied time in default units (seconds).
     *
     * @param date the date object to copy
     */
    public Timestamp(Date date) {
        this(date, PropTimeUnits.SECONDS);
    }

    /**
     * Constructor using the supplied time in the supplied units.
     *
     * @param date the date object to copy
     * @param units the default units for this timestamp
     */
    public Timestamp(Date date, PropTimeUnits units) {
        // Units must be set first because setMilliseconds switches on them, and a switch on a null
        // enum throws NullPointerException. For example, a 1999 ms date in SECONDS stores 1.
        setUnits(units);
        setMilliseconds(date.getTime());
    }

    /**
     * Constructor using the supplied time in the supplied units
     *
     * @param time the time amount in the supplied units
     * @param units the default units for this timestamp.
     */
    public Timestamp(long time, PropTimeUnits units) {
        // The raw amount is kept with no conversion, so the order of these two calls does not
        // matter.
        setTime(time);
        setUnits(units);
    }

    /**
     * Constructor using the supplied time in seconds
     *
     * @param time seconds past the epoch
     */
    public Timestamp(long time) {
        this(time, PropTimeUnits.SECONDS);
    }

    /**
     * Construct a timestamp from a date string. Date strings can look like
     * this: MM/DD/YY, or MM/DD/YY HH:MM [AM|PM] Durations can look like this:
     * 0x123 Or this: 123 If units are SEQUENCE then the supplied time
     * expression can look like this: 0xbadc0de12345678 Or this: 419651858
     *
     * @param dateTime the date time string
     * @param units default units for string containing an absolute time.
     * @param gmt this date time string is GMT if true
     * @throws ParseException if the date string looks bad
     */
    public Timestamp(String dateTime, PropTimeUnits units, boolean gmt)
        throws ParseException
    {
        // parse receives the units directly, so setting them afterwards is fine. Plain or hex
        // numbers are stored as written; only date strings are converted.
        this.setTime(parse(dateTime, units, gmt));
        setUnits(units);
    }

    /**
     * Construct a timestamp from a date string. Date strings can look like
     * this: MM/DD/YY, or MM/DD/YY HH:MM [AM|PM] Durations can look like this:
     * 0x123 Or this: 123 If units are SEQUENCE then the supplied time
     * expression can look like this: 0xbadc0de12345678 Or this: 419651858
     *
     * @param dateTime the date time string
     * @param units default units for string containing an absolute time.
     * @throws ParseException if the date string looks bad
     */
    public Timestamp(String dateTime, PropTimeUnits units)
        throws ParseException
    {
        this.setTime(parse(dateTime, units, false));
        setUnits(units);
    }

    /**
     * Construct a timestamp in seconds from a date string. Date strings can
     * look like this: MM/DD/YY, or MM/DD/YY HH:MM [AM|PM] Duration can look
     * like this: 0x123 Or this: 123
     *
     * @param dateTime the date time string
     * @throws ParseException if the date string looks bad
     */
    public Timestamp(String dateTime)
        throws ParseException
    {
        this(dateTime, PropTimeUnits.SECONDS, false);
    }

    /**
     * Constructor to create an instance from a property map read from the
     * binary stream.
     *
     * @param map the property map
     */
    Timestamp(PropertyMap map) {
        // This reads exactly the two properties toPropertyMap writes, so amount and units
        // round-trip unchanged.
        this.amount = map.getLongValue(PropName.TIMESTAMP_LOW);
        setUnits(PropTimeUnits.findId(
            map.getIntValue(PropName.TIMESTAMP_UNITS)));
    }

    /**
     * Create a property map containing this timestamp.
     *
     * @return a property map containing this timestamp
     */
    PropertyMap toPropertyMap() {
        PropertyMap map = new PropertyMap();
        map.setLongValue(PropName.TIMESTAMP_LOW, amount);
        map.setIntValue(PropName.TIMESTAMP_UNITS, getUnits().getId());
        return map;
    }

    /**
     * Create a permanent timestamp in seconds.
     *
     * @return a permanent timestamp in seconds.
     */
    public static Timestamp permanent() {
        return permanent(PropTimeUnits.SECONDS);
    }

    /**
     * Create a permanent timestamp in the specified units.
     *
     * @param units the desired timestamp units
     *
     * @return a permanent timestamp in the specified units.
     */
    public static Timestamp permanent(PropTimeUnits units) {
        return new Timestamp(PERMANENT, units);
    }

    /**
     * Get a Date containing this timestamp.
     *
     * @return a Date containing this timestamp or null for sequence timestamps
     * or the permanent time.
     */
    public Date toDate() {
        // The value goes through milliseconds, so microsecond digits are dropped: 1999 µs gives 1
        // ms.
        return units == PropTimeUnits.SEQUENCE || amount == PERMANENT
            ? null : new Date(getMilliseconds());
    }

    /**
     * Get a Date for a supplied timestamp.
     *
     * @param time the timestamp time
     * @param units the timestamp units
     *
     * @return a Date or null for sequence timestamps or the permanent time.
     */
    public static Date toDate(long time, PropTimeUnits units) {
        return new Timestamp(time, units).toDate();
    }

    /**
     * Print this timestamp as a string.
     *
     * @return the date time string - standard for most units and decimal for
     * sequence timestamps.
     */
    @Override
    public String toString() {
        // A sequence prints its decimal amount even when it equals PERMANENT. Only non-sequence
        // permanent times print "PERMANENT".
        if (units == PropTimeUnits.SEQUENCE) {
            return Long.toString(amount);
        } else {
            Date date = toDate();
            return date == null ? "PERMANENT" : DateUtil.toDateTime(date);
        }
    }

    /**
     * Parse a date string. Date strings can look like this: MM/DD/YY, or
     * MM/DD/YY HH:MM [AM|PM] Duration can look like this: 0x123 Or this: 123
     * If units are SEQUENCE then the supplied time expression can look like
     * this: 0xbadc0de12345678 Or this: 419651858
     *
     * @param dateTime the date time string
     * @param units default units for string containing an absolute time.
     * @param gmt this date time string is GMT if true
     *
     * @return the timestamp represented by this date string
     * @throws ParseException if the date string looks bad
     */
    public static long parse(String dateTime, PropTimeUnits units, boolean gmt)
        throws ParseException
    {
        long timestamp;
        // Numeric forms are tested first and returned without unit conversion, whatever the units:
        // "123" gives 123 and "0x1F" gives 31. A value beyond the long range throws
        // NumberFormatException rather than ParseException, and a null string throws
        // NullPointerException.
        if (dateTime.matches("\\d+")) {
            // 1234 --> 1234
            timestamp = Long.parseLong(dateTime);
        } else if (dateTime.matches("0[xX][0-9a-fA-F]+")) {
            // 0x123abcdef --> 1234...
            timestamp = Long.parseLong(dateTime.substring(2), 16);
        } else if (units == PropTimeUnits.SEQUENCE) {
            // Sequences accept only the numeric forms.
            throw new ParseException(
                "Not a recognized sequence format: " + dateTime, 0);
        } else {
            DateFormat format;
            // matches() requires the whole string to fit, so lowercase "am"/"pm" or a seconds
            // field fails with ParseException. DateFormat is lenient by default, so an
            // out-of-range field such as month 13 rolls over instead of failing.
            if (dateTime.matches("\\d+/\\d+/\\d+")) {
                // 12/31/99
                format = DateFormat.getDateInstance(
                    DateFormat.SHORT, Locale.US
                );
                timestamp = parseWithFormat(format, dateTime, gmt);
            } else if (dateTime.matches("\\d+/\\d+/\\d+\\s+\\d+:\\d+\\s+(AM|PM)")) {
                // 12/31/99 12:12 AM
                format = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, Locale.US
                );
                timestamp = parseWithFormat(format, dateTime, gmt);
            } else {
                throw new ParseException(
                        "Not a recognized date format: " + dateTime, 0);
            }

            // parseWithFormat yields milliseconds. For example, 1500 ms becomes 1 in SECONDS and
            // 1500000 in MICROSECONDS, and MILLISECONDS keeps it as is.
            if (units == PropTimeUnits.SECONDS) {
                timestamp /= 1000;
            } else if (units == PropTimeUnits.MICROSECONDS) {
                timestamp *= 1000;
            }
        }
        return timestamp;
    }

    /**
     * Parse a time string. Date strings can look like this: MM/DD/YY, or
     * MM/DD/YY HH:MM [AM|PM] Duration can look like this: 0x123 Or this: 123
     * If units are SEQUENCE then the supplied time expression can look like
     * this: 0xbadc0de12345678 Or this: 1234567890
     *
     * @param dateTime the time string
     * @param units default units for string containing an absolute time.
     *
     * @return the timestamp represented by this date string.
     * @throws ParseException if the parser chokes
     */
    public static long parse(String dateTime, PropTimeUnits units)
        throws ParseException
    {
        // Without the gmt flag, dates are read in the JVM default time zone.
        return parse(dateTime, units, false);
    }

    /**
     * Parse a time string in seconds. Date strings can look like this:
     * MM/DD/YY, or MM/DD/YY HH:MM [AM|PM] Duration can look like this: 0x123
     * Or this: 123
     *
     * @param dateTime the time string
     *
     * @return the timestamp represented by this date string.
     * @throws ParseException if the parser chokes
     */
    public static long parse(String dateTime)
        throws ParseException
    {
        return parse(dateTime, PropTimeUnits.SECONDS, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Timestamp compare) {
        long delta;

        // Non-sequence times compare by microseconds, so 1 s equals 1000 ms, and PERMANENT equals
        // PERMANENT whatever the units. Two sequences compare by raw amount.
        if (this.units != PropTimeUnits.SEQUENCE && compare.units != PropTimeUnits.SEQUENCE) {
            delta = Long.compare(getMicroseconds(), compare.getMicroseconds());
        } else if (this.units != compare.units) {
            // A sequence compared with a time is always reported as greater
            return this.units == PropTimeUnits.SEQUENCE ? 1 : -1;
        } else {
            delta = amount - compare.amount;
        }

        if (delta < 0L) {
            return -1;
        } else if (delta == 0L) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Get the minimum timestamp in the supplied collection
     *
     * @param timestamps a timestamp collection
     *
     * @return the minimum timestamp in the supplied collection
     */
    public static Timestamp min(Timestamp... timestamps) {
        // Null or empty input gives null. The strict comparison keeps the first of several equal
        // timestamps.
        Timestamp min = null;
        if (timestamps != null) {
            for (Timestamp t : timestamps) {
                if (min == null || t.compareTo(min) < 0) {
                    min = t;
                }
            }
        }
        return min;
    }

    /**
     * Get the maximum timestamp in the supplied collection
     *
     * @param timestamps a timestamp collection
     *
     * @return the maximum timestamp in the supplied collection
     */
    public static Timestamp max(Timestamp... timestamps) {
        // Null or empty input gives null. Among equal timestamps the first is kept.
        Timestamp max = null;
        if (timestamps != null) {
            for (Timestamp t : timestamps) {
                if (max == null || t.compareTo(max) > 0) {
                    max = t;
                }
            }
        }
        return max;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo, so the same instant in different units is equal.
        return obj instanceof Timestamp &&
            compareTo((Timestamp)obj) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Non-sequence hashes depend only on microseconds, which keeps them consistent with equals
        // across units. The units id is mixed in for sequences only.
        int hash = 23;
        if (this.units == PropTimeUnits.SEQUENCE) {
            hash = 31 * hash + units.getId();
        }
        hash = 31 * hash +
            (Long.valueOf(getMicroseconds())).hashCode();
        return hash;
    }

    /**
     * Access this timestamp's absolute time in microseconds.
     *
     * @return this timestamp's absolute time in microseconds.
     */
    public long getMicroseconds() {
        // PERMANENT passes through every unit conversion unchanged. SEQUENCE and MICROSECONDS both
        // return the raw amount; 5 ms gives 5000.
        if (amount == PERMANENT) {
            return amount;
        }

        switch (units) {
            case MILLISECONDS:
                return amount * 1000L;
            case SECONDS:
                return amount * 1000000L;
            default:
                return amount;
        }
    }

    /**
     * Set this timestamp's absolute time in microseconds.
     *
     * @param micros this timestamp's absolute time in microseconds.
     */
    public void setMicroseconds(long micros) {
        // Integer division truncates toward zero, so 1999999 µs stored in SECONDS is 1. PERMANENT
        // gets no special case here.
        switch (units) {
            case MILLISECONDS:
                this.amount = micros / 1000L;
                break;
            case SECONDS:
                this.amount = micros / 1000000L;
                break;
            default:
                this.amount = micros;
                break;
        }
    }

    /**
     * Access this timestamp's absolute time in milliseconds.
     *
     * @return this timestamp's absolute time in milliseconds.
     */
    public long getMilliseconds() {
        if (amount == PERMANENT) {
            return amount;
        }

        // For example, 1500 µs gives 1 ms and 2 s gives 2000 ms.
        switch (units) {
            case MICROSECONDS:
                return amount / 1000L;
            case SECONDS:
                return amount * 1000L;
            default:
                return amount;
        }
    }

    /**
     * Set this timestamp's absolute time in milliseconds.
     *
     * @param millis this timestamp's absolute time in milliseconds.
     */
    public void setMilliseconds(long millis) {
        // In SECONDS, 1999 ms stores 1; in MICROSECONDS it stores 1999000.
        switch (units) {
            case MICROSECONDS:
                this.amount = millis * 1000L;
                break;
            case SECONDS:
                this.amount = millis / 1000L;
                break;
            default:
                this.amount = millis;
                break;
        }
    }

    /**
     * Access this timestamp's absolute time in seconds.
     *
     * @return this timestamp's absolute time in seconds.
     */
    public long getSeconds() {
        if (amount == PERMANENT) {
            return amount;
        }

        switch (units) {
            case MICROSECONDS:
                return amount / 1000000L;
            case MILLISECONDS:
                return amount / 1000L;
            default:
                return amount;
        }
    }

    /**
     * Set this timestamp's absolute time in seconds.
     *
     * @param seconds this timestamp's absolute time in seconds.
     */
    public void setSeconds(long seconds) {
        switch (units) {
            case MICROSECONDS:
                this.amount = seconds * 1000000L;
                break;
            case MILLISECONDS:
                this.amount = seconds * 1000L;
                break;
            default:
                this.amount = seconds;
                break;
        }
    }

    /**
     * Get this timestamp's absolute time in the specified units.
     *
     * @param units the desired timestamp units.
     *
     * @return this timestamp's absolute time in the specified units.
     */
    public long getTime(PropTimeUnits units) {
        // For SEQUENCE the raw amount is returned.
        switch (units) {
            case MICROSECONDS:
                return getMicroseconds();
            case MILLISECONDS:
                return getMilliseconds();
            case SECONDS:
                return getSeconds();
            default:
                return amount;
        }
    }

    /**
     * Get this timestamp's time amount in its own units.
     *
     * @return this timestamp's time amount in its own units.
     */
    public long getTime() {
        return amount;
    }

    /**
     * Is this the permanent timestamp?
     *
     * @return true if and only if this is the permanent timestamp
     */
    public boolean isPermanent() {
        return amount == PERMANENT;
    }

    /**
     * Set this timestamp's time amount in its own units.
     *
     * @param time this timestamp's time amount in its own units.
     */
    public void setTime(long time) {
        this.amount = time;
    }

    /**
     * Get the timestamp units
     *
     * @return the timestamp units
     */
    public PropTimeUnits getUnits() {
        return units;
    }

    /**
     * Set the timestamp units.
     *
     * @param units the timestamp units
     */
    public void setUnits(PropTimeUnits units) {
        // The amount is not converted, so 5 in SECONDS becomes 5 ms after switching to
        // MILLISECONDS.
        this.units = units;
    }

    /**
     * Adjust this timestamp by the supplied time interval in seconds.
     *
     * @param amount the time interval amount
     */
    public void adjust(int amount) {
        // This adds plain seconds in the default time zone, with no rounding.
        adjust(amount, ExpirationUnits.SECOND, null);
    }

    /**
     * Adjust this timestamp by the supplied time interval in the supplied
     * units.
     *
     * @param amount the time interval amount
     * @param units the time interval units
     */
    public void adjust(int amount, ExpirationUnits units) {
        adjust(amount, units, null);
    }

    /**
     * Adjust this timestamp by the supplied time interval in the supplied
     * units and in the supplied calendar zone.
     *
     * @param amount the time interval amount
     * @param units the time interval units
     * @param zone the calendar zone applied to this adjustment
     */
    public void adjust(int amount, ExpirationUnits units, TimeZone zone) {
        Calendar c;
        if (zone == null) {
            c = Calendar.getInstance();
        } else {
            c = Calendar.getInstance(zone);
        }

        // The calendar works in milliseconds, so sub-millisecond precision is lost for
        // MICROSECONDS timestamps.
        c.setTimeInMillis(getMilliseconds());

        // amount is always added as seconds; units only select the boundary the result is pushed
        // to. For MINUTE, 10:00:30 plus 40 gives 10:01:59.999, while a sum landing exactly on
        // 10:01:00 gives 10:00:59.999.
        long seconds = amount;
        /*
         * Adjust the desired time interval to include a partial day, hour or
         * minute if needed.
         */
        switch (units) {
            case DAY:
                // Add 23:59:59
                seconds += (24 * 60 * 60 - 1);
                break;
            case HOUR:
                // Add 59:59
                seconds += (60 * 60 - 1);
                break;
            case MINUTE:
                // Add 59
                seconds += 59;
                break;
            default:
                break;
        }
        // Clamped because Calendar.add takes an int amount.
        c.add(Calendar.SECOND, (int)Math.min(seconds, Integer.MAX_VALUE));

        // Set zeroing hours, minutes, seconds and milliseconds
        // in increasing order without breaking through
        // We need this in case of adding days, since setting hour of day
        // can shift day forward/backward. Let's keep start of the current day
        switch (units) {
            case DAY:
                c.set(Calendar.HOUR_OF_DAY, 0);
            case HOUR:
                c.set(Calendar.MINUTE, 0);
            case MINUTE:
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // Return 1 millisecond back to get 59:59.999 value
                c.add(Calendar.MILLISECOND, -1);
            default:
                break;
        }

        // In SECONDS units the trailing .999 is truncated, leaving the last whole second, such as
        // 10:01:59.
        setMilliseconds(c.getTimeInMillis());
    }

    /**
     * Parse a date string with the supplied formatter.
     *
     * @param picker the formatter used to parse the string
     * @param dateTime the date time string
     * @param gmt true if the date string is supposed to contain GMT time
     *
     * @return the timestamp represented by this date string.
     * @throws ParseException if the parser chokes
     */
    private static long parseWithFormat(DateFormat picker, String dateTime, boolean gmt)
        throws ParseException
    {
        if (gmt) {
            // Only this formatter changes zone, and the callers in parse create a fresh one for
            // each call.
            picker.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        Date date = picker.parse(dateTime);
        return date.getTime();
    }

}
