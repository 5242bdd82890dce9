/*
 * Spring-wired RequestMappingService that delegates request-mapping queries, saves and counts to
 * GlsRequestMappingRepository. Saves downcast to GlsRequestMappingEntity. The hostid lookup copies
 * the results into a new list of the interface type.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.RequestMappingService;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

/**
 * Implementation of the RequestMappingService interface.
 * Provides methods for querying and manipulating GLS Request mapping entries.
 */
public class RequestMappingServiceImpl implements RequestMappingService {

    /**
     * Injected by Spring; it is used without a null check.
     */
    @Autowired
    GlsRequestMappingRepository glsRequestMappingRepository;

    /**
     * Finds clients with unreturned, expired requests.
     */
    @Override
    public List<GlsClient> findUnreturnedExpiredClients(GlsServerInstance instance, long beforeTime, long expirationThreshold, Pageable pageable) {
        // Returns clients rather than mappings; beforeTime and expirationThreshold are forwarded
        // unchanged, so their meaning in the selection lives in the repository query.
        return this.glsRequestMappingRepository.findClientsUnreturnedExpired(instance, beforeTime, expirationThreshold, pageable);
    }

    /**
     * Save request mapping entry
     */
    public GlsRequestMapping saveRequestMapping(GlsRequestMapping glsRequestMapping) {
        // The cast rejects any GlsRequestMapping that is not a GlsRequestMappingEntity with
        // ClassCastException.
        return this.glsRequestMappingRepository.save((GlsRequestMappingEntity)glsRequestMapping);
    }

    /**
     * find mappings by hostid string
     */
    public List<GlsRequestMapping> findRequestMappingsByHostid(String hostidStr, Long instanceId) {
        // Scoped by the numeric instanceId rather than a GlsServerInstance, unlike the other
        // methods, so callers must pass the instance's id.
        List<GlsRequestMapping> requestMappings = new ArrayList<>();
        this.glsRequestMappingRepository.findByHostidString(hostidStr, instanceId)
                .forEach(mapping -> requestMappings.add(mapping));
        return requestMappings;
    }

    /**
     * Count the number of request mapping records
     */
    public long countRequestMappings(GlsServerInstance instance) {
        // Counts only the given instance's mappings.
        return this.glsRequestMappingRepository.countByInstance(instance);
    }
}
