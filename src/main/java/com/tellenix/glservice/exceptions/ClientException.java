package com.tellenix.glservice.exceptions;

import com.tellenix.lm.SharedConstants.ErrorCode;

/**
 * A client's capability request that the server refuses to process, such as one from an
 * unsupported host id type or one sent outside the maintenance interval. The error code
 * defaults to {@link ErrorCode#SERVER_BAD_REQUEST}.
 */
public class ClientException extends BadRequestException {

    private static final long serialVersionUID = 1L;

    public ClientException(String messageKey) {
        super(messageKey);
    }

    public ClientException(ErrorCode errorCode, String messageKey, Object... arguments) {
        super(errorCode, messageKey, arguments);
    }
}
