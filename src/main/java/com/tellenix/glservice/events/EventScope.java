package com.tellenix.glservice.events;

/**
 * Where an event published through the {@link EventManager} was raised.
 */
public enum EventScope {

    /** Raised on this server. */
    LOCAL
}
