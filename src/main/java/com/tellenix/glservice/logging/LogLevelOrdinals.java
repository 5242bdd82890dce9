/*
 * Builds an array, once at class load, that maps eight LogLevel ordinals, from FATAL to TRACE, to
 * case numbers 1 to 8 in the order listed, and other levels keep 0.
 */
package com.tellenix.glservice.logging;

class LogLevelOrdinals {
    static final int[] ordinals;
    static {
        // One slot per constant, so for example ordinals[LogLevel.WARN.ordinal()] reads 3.
        ordinals = new int[LogLevel.values().length];

        try {
            // A missing constant throws NoSuchFieldError, which is ignored, so its slot stays 0.
            ordinals[LogLevel.FATAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[LogLevel.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[LogLevel.WARN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[LogLevel.INFO.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[LogLevel.LICENSING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[LogLevel.POLICY.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[LogLevel.DEBUG.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[LogLevel.TRACE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
    }

}
