package com.tellenix.glservice.scheduling;

/**
 * Exposes the schedule of a timer
 */
public interface TimerStatus {
    /**
     * Calculate the interval in seconds
     * @return the timer interval in seconds.
     */
    int getInterval();

    /**
     * Get the remaining time before the next tick
     * @return remaining seconds or -1 if the timer is stopped
     */
    int getRemainingDelay();
}
