package com.tellenix.glservice.interfaces.dbservice;

/**
 * The kinds of work that lock a server instance through an {@link InstanceMutex}, and a counter
 * of how deep the calls of {@link InstanceLock} are nested.
 */
public enum MutexType {
    /** the expiry of client licenses */
    EXPIRY,
    /** a sync of the instance */
    SYNC;

    private static int depth;

    /**
     * Counts one more lock taken.
     *
     * @return the depth after counting it
     */
    public static int enter() {
        return ++depth;
    }

    /**
     * @return the current depth
     */
    public static int depth() {
        return depth;
    }

    public static void setDepth(int depth) {
        MutexType.depth = depth;
    }
}
