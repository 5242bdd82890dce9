/*
 * Describes how reservation state for a client server instance is handled and queried, with
 * failures reported through FlxException or ErrorCodeException.
 */
package com.tellenix.glservice.licensing.interfaces;

import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;

public interface ClientReservationDetails {

  void handleRequest(GlsServerInstance clientServer, GlsRequest requestRecord) throws FlxException;

  boolean isReserved(GlsServerInstance clientServer);

  /**
   * The lookup is keyed by both the server instance and a host id, and reports failures as
   * ErrorCodeException rather than FlxException.
   */
  ReservationRecord findReservation(GlsServerInstance clientServer, GlsHostid hostIdObj) throws ErrorCodeException;

}
