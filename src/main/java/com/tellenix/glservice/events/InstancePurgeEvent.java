package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that an instance is being purged.
 */
public class InstancePurgeEvent extends InstanceScopedEvent {

    public InstancePurgeEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
