/*
 * Declares lookups, counts, paging and deletion for features, each scoped to one server instance,
 * with FeatureCategory and FeatureGroup narrowing some queries. The lookup by server instance and
 * name returns a single GlsFeature, while the other name-based lookups return lists or pages.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import com.tellenix.glservice.types.FeatureCategory;
import com.tellenix.glservice.types.FeatureGroup;

public interface FeatureRepository {
  List<GlsFeature> findByServerInstanceAndCategory(GlsServerInstance serverInstance, FeatureCategory category);
  List<GlsFeature> findByServerInstanceAndGroup(GlsServerInstance serverInstance, FeatureGroup group);
  long countByServerInstance(GlsServerInstance serverId);
  long countByServerInstanceAndCategory(GlsServerInstance serverId, FeatureCategory category);
  GlsFeature findByServerInstanceAndName(GlsServerInstance serverInstance, String featureName);
  List<GlsFeature> findByServerInstanceAndNameAndCategory(GlsServerInstance serverInstance, String featureName, FeatureCategory category);
  /**
   * Takes the names as one String together with a parent name, unlike the slice repository's name
   * lookups, which take a List of names.
   */
  List<GlsFeature> findByServerInstanceAndNamesAndCategory(GlsServerInstance serverInstance, String names, String parentName, FeatureCategory category);
  List<GlsFeature> findAllByServerInstanceAndName(GlsServerInstance serverInstance, String name);
  Page<GlsFeature> pageByServerInstanceAndName(GlsServerInstance serverInstance, String featureName, Pageable page);
  Page<GlsFeature> pageByServerInstance(GlsServerInstance serverInstance, Pageable pageRequest);
  List<GlsFeature> findAllByServerInstance(GlsServerInstance serverInstance);
  /**
   * Removes every feature of the given server instance and returns nothing.
   */
  void deleteByServerInstance(GlsServerInstance glsServerInstance);
}
