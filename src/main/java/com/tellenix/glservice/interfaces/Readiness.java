package com.tellenix.glservice.interfaces;

/**
 * Readiness interface.
 */
public interface Readiness {

    /**
     * Returns true if this bean is ready.
     */
    boolean isReady();
}
