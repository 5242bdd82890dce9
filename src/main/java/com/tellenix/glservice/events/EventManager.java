package com.tellenix.glservice.events;

/**
 * Delivers events to the beans that subscribe to them: a bean passed to
 * {@link #register(Object)} gets, in its methods annotated with Guava's
 * {@code @Subscribe}, each published event of the method's parameter type.
 */
public class EventManager {

    private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus();

    /**
     * @param subscriber a bean with {@code @Subscribe} methods
     */
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    /**
     * Delivers an event to the subscribers on this server.
     *
     * @param event the event
     */
    public void publish(Object event) {
        bus.post(event);
    }

    /**
     * Sends an event to the other servers of a cluster. This server has no transport to other
     * servers, so the event reaches none; subscribers on this server get events through
     * {@link #publish(Object)}.
     *
     * @param event the event
     */
    public void broadcast(Object event) {
    }
}
