package com.tellenix.glservice;

import java.util.HashMap;
import java.util.Map;

class EventDispatch implements EventBuilder {
    private final Map<String, Object> params = new HashMap<String, Object>();
    private final Event event;

    public EventDispatch(Event ev) {
        this.event = ev;
        if (EventBus.getBuffer() == null) {
            LoggingObserver.setMode(LoggingObserver.getMode() + 1);
        }
    }

    public EventBuilder withParam(EventKey key, Object value) {
        params.put(key.toString(), value);
        return this;
    }

    public void dispatch() {
        EventBus.instance.notifyObservers(event, params);
    }
}
