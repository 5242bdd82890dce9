/*
 * Declares persistence of usage records. It covers bulk save and delete, and deletion by client,
 * server instance, feature or id list. It also covers paging by feature, plus counts and existence
 * checks.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UsageRepository {
  void deleteByClient(GlsClient clientObj);
  void deleteByServerInstance(GlsServerInstance serverInstance);
  void deleteByFeature(GlsFeature featureObj);
  Page<GlsUsage> pageByFeature(GlsFeature feature, Pageable pageRequest);
  /**
   * Pages a feature's usages within a window given in minutes.
   */
  Page<GlsUsage> pageByFeatureAndWindow(GlsFeature feature, long minutes, Pageable pageRequest);
  int countByServerInstance(GlsServerInstance serverId);
  boolean existsBySlice(GlsFeatureSlice slice);
  int countAll();
  boolean existsByFeature(GlsFeature feature);
  int countActive();
  int deleteByIds(List<Long> aggregatedIds);
  List<? extends GlsUsage> saveAllUsages(List<GlsUsage> usages);
  void deleteAllUsages(List<GlsUsage> usages);
}
