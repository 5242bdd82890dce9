package com.tellenix.glservice.logging;

/**
 * Guard object of the logging configuration's appender table: the configuration keeps an array of
 * slots, and {@link #current()} says whether a slot is in use.
 */
public final class AppenderSlot {
    private static AppenderSlot current;

    private AppenderSlot() {
    }

    /**
     * @return the slot in use, null if none is
     */
    public static AppenderSlot current() {
        return current;
    }
}
