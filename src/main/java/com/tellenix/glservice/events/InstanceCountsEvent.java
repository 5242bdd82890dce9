package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that the counts of an instance are to be recomputed.
 */
public class InstanceCountsEvent extends InstanceScopedEvent {

    public InstanceCountsEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
