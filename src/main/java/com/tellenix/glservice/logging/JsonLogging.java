package com.tellenix.glservice.logging;

/**
 * Switches the MDC to the form JSON logging wants.
 */
public final class JsonLogging {
    private JsonLogging() {
    }

    /**
     * Prepares the MDC for JSON output: every MDC key is a field of its own there, so the composite
     * entry that text patterns print is not built, and durations are given in nanoseconds.
     */
    public static void init() {
        MdcScope.disable();
        MdcScope.enableDuration();
    }
}
