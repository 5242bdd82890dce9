package com.tellenix.glservice.request;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Nonnull;

/**
 * The header of the request.
 *
 */
public interface RequestHeader {

    @Nonnull
    HostId getRequestHostId();

    @Nonnull GlsHostid getGlsRequestHostId();

    /**
     * Gets a key representing the request.
     *
     * @return the request key
     */
    String getRequestKey();

    /**
     *
     * @return the time of the request
     */
    Timestamp getTimestamp();
}
