/*
 * Reads request-mapping records for the "lls" setup, returning the last client of each mapping
 * whose concurrent use is unreturned and whose expiry falls inside a given window.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The repository bean is only created when the lls profile is active.
 */
@Profile("lls")
@Repository
public interface GlsRequestMappingSingleTenantRepository extends CrudRepository <GlsRequestMappingEntity, Long> {

    /**
     * Both bounds are inclusive, and clients come back earliest expiry first. The Pageable caps
     * the batch; for example, size 50 returns at most 50 clients.
     */
    @Query("select r.lastClient from GlsRequestMappingEntity r" +
            " where r.concurrentReturned = false and r.expires between :expirationStart and :expirationThreshold" +
            " order by r.expires ASC")
    List<GlsClient> findClientsUnreturnedExpired(@Param("expirationStart") long expirationStart,
                                                 @Param("expirationThreshold")long expirationThreshold,
                                                 Pageable pageable);
}
