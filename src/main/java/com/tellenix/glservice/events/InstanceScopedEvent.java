package com.tellenix.glservice.events;

/**
 * Base of the {@link EventManager} events about one server instance. All of them are raised on
 * this server: no transport brings events from other servers, so the scope is
 * {@link EventScope#LOCAL}.
 */
public abstract class InstanceScopedEvent {

    private final String serverInstanceId;

    protected InstanceScopedEvent(String serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public String getServerInstanceId() {
        return serverInstanceId;
    }

    public EventScope getScope() {
        return EventScope.LOCAL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + serverInstanceId + ']';
    }
}
