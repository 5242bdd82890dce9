package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Finds, counts, stores and deletes the features of a server instance.
 */
public interface FeatureService {

    List<GlsFeature> findFeaturesByKind(GlsServerInstance instance, FeatureKind featureKind);

    List<GlsFeature> findFeaturesByType(GlsServerInstance instance, FeatureType featureType);

    long countFeatures(GlsServerInstance instance);

    long countFeaturesByKind(GlsServerInstance instance, FeatureKind featureKind);

    GlsFeature findFeatureById(GlsServerInstance instance, String featureId);

    List<GlsFeature> findFeaturesByNameAndKind(GlsServerInstance instance, String featureName, FeatureKind featureKind);

    List<GlsFeature> findFeaturesByNameVersionKind(GlsServerInstance instance, String featureName, String featureVersion, FeatureKind featureKind);

    List<GlsFeature> findFeaturesByLikeName(GlsServerInstance instance, String featureName);

    Page<GlsFeature> findFeaturePageByName(GlsServerInstance instance, String featureName, Pageable pageable);

    Page<GlsFeature> findFeaturePage(GlsServerInstance instance, Pageable featurePage);

    List<GlsFeature> findFeaturesByInstance(GlsServerInstance instance);

    void deleteFeatures(GlsServerInstance instance);
}

