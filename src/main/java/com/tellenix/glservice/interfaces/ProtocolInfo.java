/*
 * Describes a protocol by its ProtocolType and name, with a HostIdRef as its header.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.types.ProtocolType;

public interface ProtocolInfo {
    ProtocolType getType();
    HostIdRef getHeader();
    String getName();
}
