/*
 * Declares lookup, listing, paging, counting and saving of server instances by name, host or
 * parent link. Lookups by name and by id with parent return Optional, while the name and
 * identifier listings return plain strings.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ServerInstanceRepository {
  Optional<GlsServerInstance> findByName(String serverName);
  /**
   * Takes the child and parent as raw Long ids rather than as server instances.
   */
  Optional<GlsServerInstance> findByIdAndParent(Long child, Long parent);
  List<String> findAllNames();
  int count();
  List<GlsServerInstance> findAllByHost(String host);
  List<String> findNamesByHost(String host);
  List<String> findAllIdentifiers();
  Page<String> pageNames(Pageable pageRequest);
  List<GlsServerInstance> findAllInstances();
  Page<GlsServerInstance> pageInstances(Pageable pageRequest);
  Page<GlsServerInstance> pageInstancesByName(String name, Pageable pageRequest);
  int countByName(String name);
  void saveInstance(GlsServerInstance parent);
}
