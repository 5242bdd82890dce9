/*
 * Converts between the binary licensing records (CapabilityRequestRecord, ClientSync, HostId) and
 * the persistent GlsClient and GlsHostid objects, working within a GlsServerInstance when clients
 * are built or replicated. toGlsHostid is overloaded for three different sources of a host id.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Nonnull;

import java.util.List;

public interface ClientMapper {

  GlsClient updateClient(GlsServerInstance server, GlsClient client,
                         Timestamp stamp);

  GlsClient createClient(GlsServerInstance server,
                         CapabilityRequestRecord request, Timestamp stamp);

  GlsHostid toGlsHostid(final CapabilityRequestRecord capaRequest);

  @Nonnull List<GlsHostid> glsSourceHostIdsFromCapaRequest(final CapabilityRequestRecord capaRequest);

  GlsHostid toGlsHostid(ClientSync clientReplica);

  GlsHostid toGlsHostid(HostIdRef hostIdRef);

  /**
   * Goes the opposite way from toGlsClient: it builds the replica form of a persistent client for
   * a given host id.
   */
  ClientSync createClientSync(GlsServerInstance server, HostId hostId,
                              GlsClient client);

  GlsClient toGlsClient(GlsServerInstance server, ClientSync replica);
}
