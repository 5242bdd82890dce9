package com.tellenix.glservice.logging;

import java.util.Locale;

/**
 * The service's logging thresholds, from the coarsest (FATAL) to the finest (TRACE).
 * <p>
 * LICENSING and POLICY sit between INFO and DEBUG: they are categories of messages that logback
 * writes at its INFO level (see {@link FormatLogger}), so a threshold of LICENSING or POLICY puts
 * logback at INFO and lets {@link FormatLogger} decide which category messages pass. FATAL is
 * written at logback's ERROR level.
 */
public enum LogLevel {
    FATAL(50000, "ERROR"),
    ERROR(40000, "ERROR"),
    WARN(30000, "WARN"),
    INFO(20000, "INFO"),
    LICENSING(17000, "INFO"),
    POLICY(14000, "INFO"),
    DEBUG(10000, "DEBUG"),
    TRACE(5000, "TRACE");

    private final int value;
    private final String level;

    LogLevel(int value, String level) {
        this.value = value;
        this.level = level;
    }

    /**
     * @return the numeric weight of the level; a finer level has a smaller value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the name of the logback level that messages of this level are written at
     */
    public String getLevel() {
        return level;
    }

    /**
     * @return whether this level is a message category that logback sees as INFO
     */
    public boolean useInfoLevel() {
        return this == LICENSING || this == POLICY;
    }

    /**
     * Looks up a level by its name, ignoring case and surrounding blanks.
     *
     * @param name         name of the level
     * @param defaultLevel level returned when the name is null or names no level
     * @return the named level, or the default
     */
    public static LogLevel fromName(String name, LogLevel defaultLevel) {
        if (name != null) {
            String upper = name.trim().toUpperCase(Locale.ENGLISH);
            for (LogLevel candidate : values()) {
                if (candidate.name().equals(upper)) {
                    return candidate;
                }
            }
        }
        return defaultLevel;
    }
}
