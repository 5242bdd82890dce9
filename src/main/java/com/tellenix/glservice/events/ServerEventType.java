package com.tellenix.glservice.events;

/**
 * The events a server reports through {@link ServerEvents}.
 */
public enum ServerEventType {

    /** A client record was deleted. */
    CLIENT_DELETE
}
