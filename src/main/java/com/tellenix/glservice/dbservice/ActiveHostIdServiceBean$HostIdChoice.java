package com.tellenix.glservice.dbservice;

/**
 * The choice {@link ActiveHostIdServiceBean} made when it last resolved the active native hostid,
 * one constant for each option of its resolution order. Each carries the
 * {@link java.text.MessageFormat} pattern that the bean logs, with the hostids involved as
 * arguments, when its choice changes.
 */
public enum ActiveHostIdServiceBean$HostIdChoice {
    /** No choice made yet. */
    CHOOSE_NONE(""),
    /** Option A: the override hostid from the server configuration. */
    CHOOSE_OVERRIDE("Active hostid taken from the configured override: {0}"),
    /** Option B: no native hostids were found. */
    CHOOSE_NO_NATIVE_HOSTIDS("No native hostids found; no active hostid"),
    /** The first native hostid of the preferred hostid types. */
    CHOOSE_ACTIVE_ORDERED_HOSTID("Active hostid chosen by preferred hostid type: {0}"),
    /** Option D: no active hostid was set, so the first native hostid is used. */
    CHOOSE_FIRST_NO_ACTIVE("No active hostid set; using the first native hostid: {0}"),
    /** Option C.2: the active hostid is not a native hostid, so the first native one is used. */
    CHOOSE_FIRST_BAD_ACTIVE("Active hostid {0} is not a native hostid; using the first native hostid: {1}"),
    /** Option C.1: the active hostid is one of the native hostids. */
    CHOOSE_ACTIVE("Using the active hostid: {0}");

    private final String logFormat;

    ActiveHostIdServiceBean$HostIdChoice(String logFormat) {
        this.logFormat = logFormat;
    }

    /**
     * @return the message pattern logged when this choice is made
     */
    public String getLogFormat() {
        return logFormat;
    }
}
