package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

/**
 * Provider interface for expired concurrent client sets.
 */
public interface ExpiredKeySetProvider {

    /**
     *
     * @param gls server instance
     * @param currentTime time as of which to expire clients
     */
    ClientRegistry returnExpiredConcurrentKeySet(GlsServerInstance gls, Timestamp currentTime);

    /**
     *
     * @param gls server instance
     * @param currentTime time as of which to expire clients
     * @param ktList existing key set
     */
    ClientRegistry returnExpiredConcurrentKeySet(GlsServerInstance gls, Timestamp currentTime, ClientRegistry ktList);
}
