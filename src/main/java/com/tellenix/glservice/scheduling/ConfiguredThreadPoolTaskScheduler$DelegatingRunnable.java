package com.tellenix.glservice.scheduling;

import org.springframework.scheduling.Trigger;

/**
 * Runs a tagged task for the scheduler.  A task run once (no trigger) gives up its tag
 * when it ends, so that the tag can be submitted again.
 */
class ConfiguredThreadPoolTaskScheduler$DelegatingRunnable implements Runnable
{

    /** The task run. */
    private final Runnable task;

    /** The tag of the task. */
    private final String tag;

    /** The scheduler holding the tag. */
    private final ConfiguredThreadPoolTaskScheduler scheduler;

    /** The trigger of a repeated task, null for a task run once. */
    private final Trigger trigger;

    ConfiguredThreadPoolTaskScheduler$DelegatingRunnable(final Runnable task, final String tag,
        final ConfiguredThreadPoolTaskScheduler scheduler, final Trigger trigger) {
        this.task = task;
        this.tag = tag;
        this.scheduler = scheduler;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            if (trigger == null) {
                ConfiguredThreadPoolTaskScheduler.removeTagOf(scheduler, tag);
            }
        }
    }

    @Override
    public String toString() {
        return tag;
    }
}
