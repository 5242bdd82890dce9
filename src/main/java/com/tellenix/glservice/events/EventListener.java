package com.tellenix.glservice.events;

import java.util.Map;

/**
 * The listener of events.
 */
public interface EventListener {

    /**
     * Triggered when an event occurs.
     *
     * @param event
     *            the event
     * @param mdc
     *            the context values
     */
    void onEvent(Event event, Map<String, Object> mdc);
}
