package com.tellenix.glservice.events;

/**
 * Reports what happens on the server to the observers of its events, e.g.
 * {@code events.event(ServerEventType.CLIENT_DELETE).with(EventAttribute.INSTANCE, id).fire()}.
 */
public interface ServerEvents {

    /**
     * @param type what happened
     * @return a builder that attaches values to the event and fires it
     */
    EventBuilder event(ServerEventType type);
}
