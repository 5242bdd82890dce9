package com.tellenix.glservice.db;

/**
 * Process-wide switches that the database classes read while they build connection settings,
 * validate database properties and delete database files.
 */
public class BuildFlags {

    private static boolean active = true;
    private static boolean verbose;
    private static boolean prepareReset;
    private static boolean usingContext;

    private BuildFlags() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(final boolean value) {
        active = value;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static boolean isPrepareReset() {
        return prepareReset;
    }

    public static boolean isUsingContext() {
        return usingContext;
    }
}
