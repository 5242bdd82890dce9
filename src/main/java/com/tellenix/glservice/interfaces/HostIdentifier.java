/*
 * Host identifier string tagged with its HostIdType from SharedConstants.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.SharedConstants.HostIdType;

public interface HostIdentifier {

    String getId();

    HostIdType getHostIdType();
}
