package com.tellenix.glservice.events;

/**
 * Names a value attached to an event with {@link EventBuilder#with(EventKey, Object)}; observers
 * get the value under the key's text ({@code toString()}).
 */
public interface EventKey {
}
