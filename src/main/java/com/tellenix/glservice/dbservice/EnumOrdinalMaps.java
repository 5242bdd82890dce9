/*
 * Maps each LogLevel and LogMode constant's ordinal to a fixed case number starting at 1, so code
 * can branch on these numbers rather than on ordinals, which change when constants are reordered.
 * Each assignment sits in its own try, so a constant missing from the enum at run time raises
 * NoSuchFieldError only for that slot and the rest of the table still loads. Slots not assigned
 * keep the default 0.
 */
package com.tellenix.glservice.dbservice;

/**
 * Ordinal lookup tables for switches over LogLevel and LogMode
 *
 */
class EnumOrdinalMaps {
    /**
     * Sized from the enum's constant count at class load, so every ordinal of the loaded enum
     * indexes within range.
     */
    static final int[] logLevelOrdinals = new int[LogLevel.values().length];

    static {
        try {
            logLevelOrdinals[LogLevel.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[LogLevel.TRACE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[LogLevel.DEBUG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[LogLevel.INFO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[LogLevel.WARN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelOrdinals[LogLevel.ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Built the same way as the LogLevel table, with case numbers 1 to 4 for the four listed
     * modes.
     */
    static final int[] logModeOrdinals = new int[LogMode.values().length];

    static {
        try {
            logModeOrdinals[LogMode.LOG_NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            logModeOrdinals[LogMode.LOG_LAZY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            logModeOrdinals[LogMode.LOG_OUTSIDE_REPO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            logModeOrdinals[LogMode.LOG_COMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
