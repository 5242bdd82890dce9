package com.tellenix.glservice;

public interface Schedulable {

    /**
     * @return the remaining delay in seconds, or -1 when nothing is scheduled
     */
    public int getRemainingDelay();

    /**
     * @return the schedule interval; a non-positive value disables the schedule
     */
    public int getInterval();
}
