package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.binary.StatusList;

/**
 * A capability request that the server can't answer because the client or the server is not
 * registered where the request needs it; the statuses go back to the client.
 */
public class ServerRegistrationException extends StatusListException {

    private static final long serialVersionUID = 1L;

    public ServerRegistrationException(StatusList statusList) {
        super(statusList);
    }

    public ServerRegistrationException(ErrorCode errorCode, PropStatusCode code, String detail) {
        super(errorCode, code, detail);
    }
}
