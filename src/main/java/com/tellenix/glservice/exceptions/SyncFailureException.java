package com.tellenix.glservice.exceptions;

/**
 * Aborts the stream of clients a sync batch is built from, after a service error that the
 * stream can't resume from.
 */
public class SyncFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SyncFailureException() {
        super();
    }
}
