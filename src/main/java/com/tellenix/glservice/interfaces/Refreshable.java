package com.tellenix.glservice.interfaces;

/**
 * Interface for clearing work state.
 */
public interface Refreshable {

    /**
     * Clear any work state.
     */
    void refresh();
}
