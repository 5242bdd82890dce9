/*
 * Describes a client host identifier as a string value plus a SharedConstants.HostIdType; it is
 * comparable and serializable, and toHostId turns it into the binary HostId type.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Client identifier
 *
 */
@Schema(name = "GlsHostid", description = "Client identifier")

public interface GlsHostid extends Comparable<GlsHostid>, Serializable {

    String getHostidValue();

    void setHostidValue(String hostIdString);

    void setHostidType(SharedConstants.HostIdType hostIdType);

    SharedConstants.HostIdType getHostidType();

    boolean hasHostidValue();

    HostId toHostId();
    
}
