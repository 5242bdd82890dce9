/*
 * Contract for a store of back-office responses that is looked up by server instance and host id.
 * Entries are invalidated either for a single host id or for a whole server, and a response is
 * deleted by passing the response itself.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public interface BackOfficeResponseCache {

  GlsBackOfficeResponse findBackOfficeResponse(
      GlsServerInstance server, GlsHostid hostId);

  void invalidateBackOfficeResponse(GlsHostid hostId);

  void invalidateBackOfficeResponses(GlsServerInstance server);

  void deleteBackOfficeResponse(GlsBackOfficeResponse response);

  GlsBackOfficeResponse saveBackOfficeResponse(
      GlsBackOfficeResponse response);

}
