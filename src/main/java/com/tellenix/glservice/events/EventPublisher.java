package com.tellenix.glservice.events;

/**
 * Publishes events to its observers: {@link #beginEvent(Event)} starts an event, the builder it
 * returns takes the values to attach and fires it.
 */
public interface EventPublisher {

    /**
     * @param event the event to publish
     * @return a builder that attaches values to the event and fires it
     */
    EventBuilder beginEvent(Event event);
}
