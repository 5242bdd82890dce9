package com.tellenix.glservice.events;

import com.tellenix.glservice.EventBus;

/**
 * The server's {@link ServerEvents}: an {@link EventBus} (the bean makes it the bus that
 * dispatched events go to) whose events are the {@link ServerEventType}s. While no observer is
 * added, events are dropped when fired.
 */
public class ServerEventsBean extends EventBus implements ServerEvents {

    @Override
    public EventBuilder event(ServerEventType type) {
        return beginEvent(new TypedEvent(type, null));
    }

    /**
     * A server event: its type and where it came from.
     */
    private static final class TypedEvent implements Event {

        private final ServerEventType type;
        private EventContext source;

        TypedEvent(ServerEventType type, EventContext source) {
            this.type = type;
            this.source = source;
        }

        @Override
        public EventContext getSource() {
            return source;
        }

        @Override
        public void setSource(EventContext source) {
            if (this.source == null) {
                this.source = source;
            }
        }

        @Override
        public Event withSource(EventContext source) {
            return new TypedEvent(type, source);
        }

        @Override
        public String toString() {
            return source == null ? type.name() : type.name() + ' ' + source;
        }
    }
}
