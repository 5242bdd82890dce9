package com.tellenix.glservice.events;

/**
 * Interface EventBuilder. Constructs an event, allows values to be attached to it and fires it.
 *
 */
public interface EventBuilder {

    /**
     * Attaches a single value to the event.
     * @param key a key that identifies the value.
     * @param value the value
     * @return an event builder.
     */
    EventBuilder with(EventKey key, Object value);

    /**
     * Fires the event.
     */
    void fire();
}
