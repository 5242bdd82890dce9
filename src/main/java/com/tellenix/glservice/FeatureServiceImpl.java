/*
 * Spring-wired FeatureService that forwards feature lookups, counts and deletes to
 * GlsFeatureRepository. Every method takes the server instance and passes it first, so all queries
 * are scoped to one instance. The class does no filtering, sorting or conversion itself.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.FeatureService;
import com.tellenix.glservice.repositories.GlsFeatureRepository;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Implementation of the FeatureService interface.
 * Provides methods for querying and manipulating GLS Feature entity data.
 */
public class FeatureServiceImpl implements FeatureService {

    /**
     * Injected by Spring; it is dereferenced with no null check.
     */
    @Autowired
    GlsFeatureRepository glsFeatureRepository;

    /**
     * Finds features by kind.
     */
    @Override
    public List<GlsFeature> findFeaturesByKind(GlsServerInstance instance, FeatureKind featureKind) {
        // Selects by FeatureKind; findFeaturesByType is the parallel lookup by FeatureType, and
        // the two enums are different filters.
        return this.glsFeatureRepository.findAllByFeatureKind(instance, featureKind);
    }

    /**
     * Find features by type.
     */
    @Override
    public List<GlsFeature> findFeaturesByType(GlsServerInstance instance, FeatureType featureType) {
        return this.glsFeatureRepository.findAllByFeatureType(instance, featureType);
    }

    /**
     * Returns count of all features
     */
    @Override
    public long countFeatures(GlsServerInstance instance) {
            // Returns a long, unlike the int counts in the client service, so callers should not
            // narrow it without a range check.
            return this.glsFeatureRepository.countForInstance(instance);
    }

    /**
     * Returns count of features by feature kind
     */
    @Override
    public long countFeaturesByKind(GlsServerInstance instance, FeatureKind featureKind) {
        return this.glsFeatureRepository.countForInstanceAndKind(instance, featureKind);
    }

    /**
     * Find single feature by ID
     */
    @Override
    public GlsFeature findFeatureById(GlsServerInstance instance, String featureId) {
        // Returns a single GlsFeature rather than an Optional; what comes back when no feature has
        // that id is decided by the repository method.
        return this.glsFeatureRepository.findForInstanceByFeatureId(instance, featureId);
    }

    /**
     * Find features by name and kind
     */
    @Override
    public List<GlsFeature> findFeaturesByNameAndKind(GlsServerInstance instance, String featureName, FeatureKind featureKind) {
        return this.glsFeatureRepository.findAllByNameAndKind(instance, featureName, featureKind);
    }

    /**
     * Find features by name and version and kind
     */
    @Override
    public List<GlsFeature> findFeaturesByNameVersionKind(GlsServerInstance instance, String featureName, String featureVersion, FeatureKind featureKind) {
        // Narrows findFeaturesByNameAndKind by adding the version; all three values and the
        // instance are forwarded unchanged.
        return this.glsFeatureRepository.findAllByNameAndVersionAndKind(instance, featureName, featureVersion, featureKind);
    }

    /**
     * Finds features with LIKE name.
     */
    @Override
    public List<GlsFeature> findFeaturesByLikeName(GlsServerInstance instance, String featureName) {
        // featureName goes to a LIKE-style repository query untouched; this method adds no
        // wildcards or escaping, so any pattern characters are whatever the caller or the query
        // supply.
        return this.glsFeatureRepository.findByInstanceAndLikeFeatureName(instance, featureName);
    }

    /**
     * Find features with name
     */
    @Override
    public Page<GlsFeature> findFeaturePageByName(GlsServerInstance instance, String featureName, Pageable pageable) {
        // Paged variant filtered by name; findFeaturePage below pages the whole instance without a
        // name filter.
        return this.glsFeatureRepository.findByInstanceAndFeatureName(instance, featureName, pageable);
    }

    /**
     * Finds feature page
     */
    @Override
    public Page<GlsFeature> findFeaturePage(GlsServerInstance instance, Pageable featurePage) {
        return this.glsFeatureRepository.findByInstance(instance, featurePage);
    }

    /**
     * Finds all features belonging to the instance.
     */
    @Override
    public List<GlsFeature> findFeaturesByInstance(GlsServerInstance instance) {
        // Calls the findByInstance overload that takes no Pageable, so every feature of the
        // instance is loaded at once.
        return this.glsFeatureRepository.findByInstance(instance);
    }

    /**
     * Deletes all features of the instance.
     */
    @Override
    public void deleteFeatures(GlsServerInstance instance) {
        // Removes every feature of the instance in a single repository call.
        this.glsFeatureRepository.deleteFeatures(instance);
    }
}
