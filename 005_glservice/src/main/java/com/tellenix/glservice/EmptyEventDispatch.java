package com.tellenix.glservice;

/**
 * this instance is used when there are no event observers
 */
class EmptyEventDispatch implements EventBuilder {

    public EventBuilder withParam(EventKey key, Object value) {
        return this;
    }

    public void dispatch() {
        // no action
    }
}
