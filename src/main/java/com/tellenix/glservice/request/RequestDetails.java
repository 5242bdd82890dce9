/*
 * Read-only view of a parsed licensing request: its operation, request id, requesting host,
 * requested features, dictionary and expiry settings.
 */
package com.tellenix.glservice.request;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Details about the request.
 *
 */
public interface RequestDetails {

    SharedConstants.RequestOperation getOperation();

    String getRequestId();

    /**
     * Both host id forms are declared non-null.
     */
    @Nonnull HostId getRequestHostId();

    @Nonnull GlsHostid getGlsRequestHostId();

    List<FeatureInfo> getFeatures();

    /**
     * UUID of the host
     *
     * @return the host UUID or null
     */
    @CheckForNull
    byte[] getHostUuid();

    Dictionary getDictionary();

    int getLifetimeCount();

    SharedConstants.ExpirationUnits getExpirationUnits();
}
