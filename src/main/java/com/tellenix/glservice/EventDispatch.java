/*
 * Gathers key-value parameters for one event and hands them, with the event, to the bus's
 * listeners through EventBus.instance when fired.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.events.Event;
import com.tellenix.glservice.events.EventBuilder;
import com.tellenix.glservice.events.EventKey;

import java.util.HashMap;
import java.util.Map;

class EventDispatch implements EventBuilder {
    private final Map<String, Object> params = new HashMap<String, Object>();
    private final Event event;

    public EventDispatch(Event ev) {
        this.event = ev;
        if (EventBus.getBuffer() == null) {
            // Each dispatcher built while the bus buffer is null raises the logging mode by one,
            // for example from 32 to 33.
            LoggingObserver.setMode(LoggingObserver.getMode() + 1);
        }
    }

    public EventBuilder with(EventKey key, Object value) {
        // Keys are stored by their toString form, so a repeated key overwrites the earlier value.
        params.put(key.toString(), value);
        return this;
    }

    public void fire() {
        EventBus.instance.notifyObservers(event, params);
    }
}
