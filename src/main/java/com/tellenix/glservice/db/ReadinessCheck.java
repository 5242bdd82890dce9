/*
 * Reports whether a component is ready, as a single boolean check.
 */
package com.tellenix.glservice.db;

public interface ReadinessCheck {
    boolean isReady();
}
