/*
 * Declares access to request mappings: paging a server instance's clients within a from-to range,
 * finding mappings by client id and server id, counting, and saving.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface RequestMappingRepository {
  List<GlsClient> pageClientsByServerInstance(GlsServerInstance serverObj, long from, long to, Pageable pageRequest);
  List<GlsRequestMapping> findRequestMappings(String clientId, Long serverId);
  long countByServerInstance(GlsServerInstance glsServerInstance);
  GlsRequestMapping saveMapping(GlsRequestMapping mappingObj);


}
