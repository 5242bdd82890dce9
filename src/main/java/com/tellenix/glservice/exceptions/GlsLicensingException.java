package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.PropStatusCode;

/**
 * Rejects a capability request with a status that goes back to the client in the response's
 * status list.
 */
public class GlsLicensingException extends StatusListException {

    private static final long serialVersionUID = 1L;

    public GlsLicensingException(PropStatusCode code) {
        super(code);
    }

    public GlsLicensingException(PropStatusCode code, String detail) {
        super(code, detail);
    }
}
