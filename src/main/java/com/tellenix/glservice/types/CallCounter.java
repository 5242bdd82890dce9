package com.tellenix.glservice.types;

/**
 * Process-wide counters that the value parsers of this package consult: {@link DurationParser}
 * reads {@link #getCount()} and returns a value only while it is not zero, and raises it after a
 * parse; {@link Port} reads {@link #getSecondaryCount()} to decide whether a substituted host
 * is checked. Both start at one.
 */
public final class CallCounter {

    private static int count = 1;
    private static int secondaryCount = 1;

    private CallCounter() {
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int newCount) {
        count = newCount;
    }

    public static int getSecondaryCount() {
        return secondaryCount;
    }
}
