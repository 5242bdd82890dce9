/*
 * Runs named tasks, either repeatedly under a Spring Trigger or once.
 */
package com.tellenix.glservice.interfaces;

import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.Trigger;

/**
 * Task scheduling interface.
 *
 */
public interface TaskScheduler {

    /**
     * Schedule a task.
     *
     * @param task task to run
     * @param name task name
     * @param trigger trigger for task execution
     */
    ScheduledFuture<?> scheduleTask(Runnable task, String name, Trigger trigger);

    /**
     * Cancels by name, not through the ScheduledFuture that scheduleTask returns; nothing is
     * returned, so a caller cannot tell whether any task matched.
     */
    void cancelTask(String name);

    /** Run a task once. */
    void scheduleOnce(Runnable r, String name);
}
