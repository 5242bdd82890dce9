package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.data.domain.Pageable;

/**
 * Queries and stores the request mapping entries of a server instance, and finds the clients
 * with unreturned, expired requests.
 */
public interface RequestMappingService {

    /**
     * Finds clients with unreturned, expired requests, one page at a time.
     */
    List<GlsClient> findUnreturnedExpiredClients(GlsServerInstance instance, long beforeTime, long expirationThreshold, Pageable pageable);

    /**
     * Saves a request mapping entry.
     */
    GlsRequestMapping saveRequestMapping(GlsRequestMapping glsRequestMapping);

    /**
     * Finds the mappings of a hostid string within the instance of the given primary key.
     */
    List<GlsRequestMapping> findRequestMappingsByHostid(String hostidStr, Long instanceId);

    /**
     * Counts the request mapping records of an instance.
     */
    long countRequestMappings(GlsServerInstance instance);
}
