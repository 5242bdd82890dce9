/*
 * Names a host id together with its SharedConstants.HostIdType.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.SharedConstants;

public interface HostIdRef {
    String getName();
    SharedConstants.HostIdType getHostIdType();
}
