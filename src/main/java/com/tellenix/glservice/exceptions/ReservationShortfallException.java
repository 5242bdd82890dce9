package com.tellenix.glservice.exceptions;

/**
 * The licenses available don't cover the counts a reservation asks for.
 */
public class ReservationShortfallException extends ReservationException {

    private static final long serialVersionUID = 1L;

    public ReservationShortfallException(String messageKey) {
        super(messageKey);
    }
}
