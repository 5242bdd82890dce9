package com.tellenix.glservice.events;

/**
 * An event that observers are told about. It remembers where it came from; the source is set
 * once, and {@link #withSource(EventContext)} gives a copy with another source.
 */
public interface Event {

    /**
     * @return where the event came from, or null while no source is set
     */
    EventContext getSource();

    /**
     * Sets where the event came from, unless a source is set already.
     *
     * @param source the source
     */
    void setSource(EventContext source);

    /**
     * @param source the source of the copy
     * @return a copy of this event with the given source
     */
    Event withSource(EventContext source);
}
