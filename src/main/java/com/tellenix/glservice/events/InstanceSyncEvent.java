package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that an instance is to be synced.
 */
public class InstanceSyncEvent extends InstanceScopedEvent {

    public InstanceSyncEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
