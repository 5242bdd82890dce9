/*
 * Exposes only a name; FlaggedGroup lists its items through this type.
 */
package com.tellenix.glservice.interfaces;

public interface NamedItem {
    String getName();
}
