package com.tellenix.glservice;

import java.util.UUID;

/**
 * Ids that tie together the log lines and messages of one request.
 */
public final class RequestIds {

    private RequestIds() {
    }

    /**
     * @return a new, unique request id
     */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
