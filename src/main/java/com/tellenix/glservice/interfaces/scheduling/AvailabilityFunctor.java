/*
 * Declares a single no-argument check that reports whether something is currently available.
 */
package com.tellenix.glservice.interfaces.scheduling;

public interface AvailabilityFunctor {
    boolean isAvailable();
}
