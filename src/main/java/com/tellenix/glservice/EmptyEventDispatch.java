package com.tellenix.glservice;

import com.tellenix.glservice.events.EventBuilder;
import com.tellenix.glservice.events.EventKey;

/**
 * this instance is used when there are no event observers
 */
class EmptyEventDispatch implements EventBuilder {

    public EventBuilder with(EventKey key, Object value) {
        return this;
    }

    public void fire() {
        // no action
    }
}
