package com.tellenix.glservice.events;

/**
 * The values attached to server events.
 */
public enum EventAttribute implements EventKey {

    /** The id of the server instance the event is about. */
    INSTANCE,

    /** The host id of the client the event is about. */
    HOSTID
}
