/*
 * Stores denied requests in bulk and finds them by server instance, optionally narrowed by feature
 * name and client identifier.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

public interface DeniedRequestRepository {
  List<GlsDeniedRequest> saveAll(List<? extends GlsDeniedRequest> requests);
  List<GlsDeniedRequest> findByServerInstance(GlsServerInstance serverId);
  List<GlsDeniedRequest> findByServerInstanceAndFilter(GlsServerInstance serverId, String featureName, String clientId);
}
