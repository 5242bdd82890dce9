package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Reads, counts, stores and deletes the usage records of clients, features and feature slices.
 */
public interface UsageOperations {

    void deleteByClient(GlsClient client);

    void deleteByInstance(GlsServerInstance instance);

    void deleteByFeature(GlsFeature feature);

    Page<GlsUsage> pageByFeature(GlsFeature feature, Pageable pageable);

    Page<GlsUsage> pageUnexpiredByFeature(GlsFeature feature, long now, Pageable pageable);

    int countForInstance(GlsServerInstance instance);

    boolean existsByFeature(GlsFeature feature);

    boolean existsBySlice(GlsFeatureSlice fslice);

    int countOrphanedByClient();

    int countOrphanedBySlice();

    int deleteByClientIds(List<Long> clientIds);

    List<GlsUsage> saveUsages(List<GlsUsage> glsUsages);

    void detachUsages(List<GlsUsage> glsUsages);
}

