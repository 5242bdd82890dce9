package com.tellenix.glservice.interfaces;

/**
 * Told when the configuration has been changed through the REST API, so that the change can be
 * passed on (an optional bean).
 */
public interface ConfigCoordinator {

    /**
     * The configuration has been changed.
     */
    void configChanged();
}
