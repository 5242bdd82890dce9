/*
 * Subtype of Listener that adds no methods, so implementers supply only onReset and onMessage.
 */
package com.tellenix.glservice.interfaces;

public interface BaseListener extends Listener {
}
