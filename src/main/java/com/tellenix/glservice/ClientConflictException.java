package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.ConflictException;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

/**
 * Thrown when a request's host id is mapped to another client than the one the request changed.
 */
public class ClientConflictException extends ConflictException {
    private static final long serialVersionUID = 1L;

    public ClientConflictException(GlsHostid hostid) {
        super("glsErr.clientConflict", hostid);
    }
}
