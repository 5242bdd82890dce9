package com.tellenix.glservice.events;

/**
 * Where an {@link Event} came from. An event keeps its context and shows it in its text.
 */
public interface EventContext {
}
