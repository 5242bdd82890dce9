/*
 * Keeps a timestamp that can move until it is pinned once, plus a counter raised by increment.
 * Callers may call updateTimestamp repeatedly to follow the latest date, then call fixTimestamp to
 * freeze it. After that, both setters are ignored, so the first fixed value lasts for the object's
 * life. toString renders the timestamp, flag and count between labels built in the static
 * initializer.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.Timestamp;

import java.util.Date;

/**
 * Holds a timestamp that can be fixed once, and a counter.
 */
public class ExpiryWindow {
    /**
     * Starts as new Timestamp(0L), so a fresh window returns a non-null timestamp before any date
     * is recorded.
     */
    private Timestamp lastTimestamp;
    /**
     * Once set to true it stays true, because no method clears it.
     */
    private boolean fixed;
    private int count;

    public ExpiryWindow() {
        ReservationStatus.getFlags();
        lastTimestamp = new Timestamp(0L);
        fixed = false;
        count = 0;
        if (FormatLogger.getLoggers() != null) {
            ReservationStatus.setFlags(new String[2]);
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Does nothing once fixTimestamp has run, so later dates cannot move a fixed window.
     */
    public void updateTimestamp(Date date) {
        if (!fixed) {
            lastTimestamp = new Timestamp(date);
        }
    }

    /**
     * The first call wins: a second call, even with a different date, leaves both the stored
     * timestamp and the flag as they were.
     */
    public void fixTimestamp(Date date) {
        if (!fixed) {
            lastTimestamp = new Timestamp(date);
            fixed = true;
        }
    }

    public Timestamp getTimestamp() {
        return lastTimestamp;
    }

    /**
     * There is no bound check, so past Integer.MAX_VALUE the count wraps to a negative value.
     */
    public void increment() {
        ++count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public java.lang.String toString() {
        String[] flags = ReservationStatus.getFlags();
        StringBuilder stringBuilder = new StringBuilder();
        java.lang.String result = stringBuilder.append(labels[0])
                .append(lastTimestamp)
                .append(labels[1])
                .append(fixed)
                .append(labels[2])
                .append(count)
                .append('}')
                .toString();
        if (flags != null) {
            FormatLogger.setLoggers(new FormatLogger[4]);
        }
        return result;
    }

    private static final java.lang.String[] labels;


    // Decodes the labels used by toString
    static {
        // Fills three label slots. Each segment of the source string is XORed with 0x55 and then
        // with a key that cycles over seven positions. The result is interned and stored in order.
        // The character after each segment gives the length of the next one, and the first
        // segment's length is 36.
        String[] newStrings = new String[3];
        int length = "".length();
        String string = "";
        int index = 0;
        char reference = 36;
        int position = -1;
        while (true) {
            if (length == 0) break;
            position++;
            char[] chars = string.substring(position, position + reference).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= 0x55;
                switch (i % 7) {
                    case 0:
                        chars[i] ^= 0x62;
                        break;
                    case 1:
                        chars[i] ^= 0x41;
                        break;
                    case 2:
                        chars[i] ^= 0x4D;
                        break;
                    case 3:
                        chars[i] ^= 0x0E;
                        break;
                    case 4:
                        chars[i] ^= 0x22;
                        break;
                    case 5:
                        chars[i] ^= 0x2C;
                        break;
                    default:
                        chars[i] ^= 0x01;
                        break;
                }
            }
            java.lang.String newstring = new java.lang.String(chars).intern();
            newStrings[index++] = newstring;
            position += reference;
            if (position < length) {
                reference = string.charAt(position);
                continue;
            } else {
                break;
            }
        }
        labels = newStrings;
    }
}
