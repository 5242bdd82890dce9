package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that the usage of an instance is to be reported.
 */
public class InstanceUsageEvent extends InstanceScopedEvent {

    public InstanceUsageEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
