package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that the rules model of an instance is being replaced.
 */
public class ModelUpdateEvent extends InstanceScopedEvent {

    public ModelUpdateEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
