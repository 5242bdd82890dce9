/*
 * Keeps a list of listeners and hands out event builders: a no-op builder while the list is empty,
 * otherwise an EventDispatch whose fire calls notifyObservers through the static instance, which
 * is set only in the PostConstruct hook.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.events.Event;
import com.tellenix.glservice.events.EventBuilder;
import com.tellenix.glservice.events.EventListener;
import com.tellenix.glservice.events.EventPublisher;

import javax.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBus implements EventPublisher {

    static EventBus instance;

    private List<EventListener> observers = new ArrayList<EventListener>();

    private static String[] buffer;

    static {
        if (getBuffer() == null) setBuffer(new String[4]);
    }

    @PostConstruct
    protected void init() {
        instance = this;
    }

    public EventBuilder beginEvent(Event ev) {
        // The choice is made when the event begins, so if the list is empty at that point the
        // event is dropped even if a listener is added before fire.
        return observers.isEmpty() ? new EmptyEventDispatch() : new EventDispatch(ev);
    }

    public void addObserver(EventListener observer) {
        observers.add(observer);
    }

    final void notifyObservers(Event event, Map<String, Object> params) {
        int sh = LoggingObserver.getShift();
        Iterator<EventListener> iterator = observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onEvent(event, params);
            // A nonzero shift (getShift gives 8 when the logging mode is 0) stops the loop after
            // the first listener has been called.
            if (sh != 0) break;
        }
    }

    public static void setBuffer(String[] x) {
        buffer = x;
    }

    public static String[] getBuffer() {
        return buffer;
    }
}
