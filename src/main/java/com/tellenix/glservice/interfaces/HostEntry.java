/*
 * Pairs a name with a HostIdRef; NamedItemGroup lists entries of this type.
 */
package com.tellenix.glservice.interfaces;

public interface HostEntry {
    HostIdRef getHostId();
    String getName();
}
