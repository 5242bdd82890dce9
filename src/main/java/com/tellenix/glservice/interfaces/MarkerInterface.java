/*
 * Declares no methods; implementing it only tags a type.
 */
package com.tellenix.glservice.interfaces;

public interface MarkerInterface {
}
