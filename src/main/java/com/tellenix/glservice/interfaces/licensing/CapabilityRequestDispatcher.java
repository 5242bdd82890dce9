/*
 * Declares how a server instance is turned into a capability response. A caller either lets the
 * implementation build the request from the server alone or passes a ready
 * CapabilityRequestRecord. Each form also has a variant that takes a LicensingOutcome. All four
 * methods return a CapabilityResponseRecord and report failure as a checked FlxException, which
 * every caller must handle.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;

/**
 * GlsService capability request dispatcher.
 * Sends a capability request and returns the capability response.
 */
public interface CapabilityRequestDispatcher {
    public CapabilityResponseRecord handleCapabilityRequest(GlsServerInstance server) throws FlxException;

    public CapabilityResponseRecord handleCapabilityRequestWithOutcome(GlsServerInstance server,
                                                                    LicensingOutcome state) throws FlxException;

    public CapabilityResponseRecord handleRequest(GlsServerInstance server,
                                                           CapabilityRequestRecord lmRequest)
            throws FlxException;

    /**
     * Same as the two-argument handleRequest, with a LicensingOutcome also passed in.
     */
    public CapabilityResponseRecord handleRequest(GlsServerInstance server,
                                                                       CapabilityRequestRecord lmRequest,
                                                                       LicensingOutcome listener)
            throws FlxException;
}
