package com.tellenix.glservice.request;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.binary.Timestamp;

/**
 * What an undo step reads of a client's request: the client's host id, the correlation id and
 * the time the message was sent.
 */
public interface ClientRequest {

    GlsHostid getGlsRequestHostId();

    String getCorrelationId();

    Timestamp getMessageTime();
}
