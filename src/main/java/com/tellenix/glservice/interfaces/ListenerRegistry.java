/*
 * Keeps ServerEventSink instances that callers add and remove; forEachListener applies a Consumer
 * to each registered sink.
 */
package com.tellenix.glservice.interfaces;

import java.util.function.Consumer;

public interface ListenerRegistry {

    public void addListener(ServerEventSink lstr);
    public void removeListener(ServerEventSink lstr);

    public void forEachListener(Consumer<? super ServerEventSink> cs);
}
