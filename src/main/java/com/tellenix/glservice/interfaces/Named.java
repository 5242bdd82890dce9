/*
 * Anything that exposes a single name string.
 */
package com.tellenix.glservice.interfaces;

public interface Named {
    public String getName();
}
