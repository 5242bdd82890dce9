/*
 * Trigger whose first run is initialDelay seconds from now and each later run is repeatSeconds
 * after the previous completion, so runs never overlap.
 */
package com.tellenix.glservice.scheduling;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * Periodic trigger that first fires after the initial delay, then a fixed time after each completion.
 */
class DelayedPeriodicTrigger extends PeriodicTrigger {
    private final int repeatSeconds;
    private final int initialDelay;

    public DelayedPeriodicTrigger(final int initialDelay, final int repeatSeconds) {
        super(repeatSeconds, TimeUnit.SECONDS);
        this.repeatSeconds = repeatSeconds;
        this.initialDelay = initialDelay;
        setInitialDelay(initialDelay);
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        // For example, with initialDelay 10 and repeatSeconds 60, the first run is at now+10 s,
        // and a tick that completes at T runs again at T+60 s.
        if (triggerContext.lastScheduledExecutionTime() == null) {
            return new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(initialDelay));
        } else {
            return new Date(triggerContext.lastCompletionTime().getTime() +
                    TimeUnit.SECONDS.toMillis(repeatSeconds));
        }
    }
}
