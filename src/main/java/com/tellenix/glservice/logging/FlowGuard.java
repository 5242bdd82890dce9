package com.tellenix.glservice.logging;

/**
 * Guard object of the logging bootstrap: {@link #current()} says whether a guard is set, and
 * code that consults it steps the bootstrap's state only then.
 */
public final class FlowGuard {
    private static FlowGuard current;

    private FlowGuard() {
    }

    /**
     * @return the guard that is set, null if none is
     */
    public static FlowGuard current() {
        return current;
    }
}
