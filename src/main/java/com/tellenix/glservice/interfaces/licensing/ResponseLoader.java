package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

/**
 * Load a capability response into a server instance
 */
public interface ResponseLoader {
    /**
     * Load a response into the server instance
     *
     * @param server Target GLS server instance
     * @param response Response to be loaded
     * @param verification Signature verifier
     * @param timestamp Timestamp of loading
     * @param outcome Listener for outcomes of loaded features
     * @return Updated server instance
     * @throws com.tellenix.glservice.exceptions.LicensingFault if the response cannot be loaded
     */
    GlsServerInstance loadResponse(
        GlsServerInstance server,
        CapabilityResponseRecord response,
        Signer verification,
        Timestamp timestamp,
        OutcomeListener outcome) throws LicensingFault;

    OutcomeListener defaultOutcome();
}
