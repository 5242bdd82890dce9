package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that an instance is to be reset.
 */
public class InstanceResetEvent extends InstanceScopedEvent {

    public InstanceResetEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
