/*
 * Declares reads and writes for feature slices. Slices can be found by id, by partition, or by
 * server instance combined with a key and value or with a list of names. Slices can be saved
 * singly or in bulk, and deleted by feature or by server instance. findById wraps its result in
 * Optional, while the other lookups return lists.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface FeatureSliceRepository {
  List<GlsFeatureSlice> findByServerInstanceAndNameIn(GlsServerInstance serverObj, String serverKey, List<String> serverNames);
  List<GlsFeatureSlice> findAllByIds(List<Long> idList);
  List<GlsFeatureSlice> findByPartition(GlsPartition partition);
  void deleteByFeature(GlsFeature feature);
  public void deleteByServerInstance(GlsServerInstance serverInstance);
  List<GlsFeatureSlice> findByServerInstanceAndKey(GlsServerInstance serverId, String key, String value);
  /**
   * Adds a boolean flag to the server instance, key and value criteria of the lookup above.
   */
  List<GlsFeatureSlice> findByServerInstanceAndKeyAndFlag(GlsServerInstance serverId, String key, String value, boolean flag);
  List<GlsFeatureSlice> findByServerInstanceAndOtherKey(GlsServerInstance serverId, String key, String value);
  List<GlsFeatureSlice> findByServerInstanceAndNamesAndKey(GlsServerInstance serverId, List<String> valueList, String key);
  List<GlsFeatureSlice> findByServerInstanceAndNamesExcluding(GlsServerInstance serverId, List<String> valueList, String key);
  Optional<GlsFeatureSlice> findById(Long id);
  List<GlsFeatureSlice> saveAll(List<GlsFeatureSlice> featureSlices);
  List<GlsFeatureSlice> findAllByIdList(List<Long> ids);
  /**
   * Filters by a list of slice ids and by a set of keys, so the same key cannot be passed twice.
   */
  List<GlsFeatureSlice> findAllByIdsAndKeys(List<Long> sliceIds, Set<String> keys);
  List<GlsFeatureSlice> findAllByPartitions(List<GlsPartition> partitionList);
  GlsFeatureSlice saveSlice(GlsFeatureSlice slice);
}
