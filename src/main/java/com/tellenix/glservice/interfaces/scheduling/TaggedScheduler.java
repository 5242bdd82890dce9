/*
 * Declares scheduling keyed by a string tag, so a task that is scheduled or submitted under a tag
 * can later be cancelled by that tag.
 */
package com.tellenix.glservice.interfaces.scheduling;

import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.Trigger;

public interface TaggedScheduler {
    ScheduledFuture<?> scheduleWithTrigger(Runnable command, String tag, Trigger trigger);
    void cancelTask(String tag);
    void submitTask(Runnable task, String tag);
}
