package com.tellenix.glservice.interfaces;

import java.util.function.Consumer;

/**
 * Keeps the partition listeners and hands each of them to an action.
 */
public interface PartitionListenerRegistry {

    /**
     * Add a listener.
     */
    void addListener(PartitionListener listener);

    /**
     * Remove a listener.
     */
    void removeListener(PartitionListener listener);

    /**
     * Apply the action to every listener.
     */
    void forEachListener(Consumer<? super PartitionListener> action);
}
