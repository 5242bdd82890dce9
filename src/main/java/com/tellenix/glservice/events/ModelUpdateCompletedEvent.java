package com.tellenix.glservice.events;

/**
 * Tells the {@link EventManager}'s subscribers that the rules model of an instance has been replaced.
 */
public class ModelUpdateCompletedEvent extends InstanceScopedEvent {

    public ModelUpdateCompletedEvent(String serverInstanceId) {
        super(serverInstanceId);
    }
}
