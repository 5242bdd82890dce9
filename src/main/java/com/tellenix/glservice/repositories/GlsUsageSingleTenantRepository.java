/*
 * Provides instance-free counterparts of the usage queries for the lls profile, where the whole
 * usage table serves the single instance.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsUsage entities.
 * This interface relies upon PagingAndSortingRepository and JpaSpecificationExecutor to generate the queries needed.
 */
@Profile("lls")
@Repository
public interface GlsUsageSingleTenantRepository extends PagingAndSortingRepository<GlsUsageEntity, Long>,
        JpaSpecificationExecutor<GlsUsageEntity> {

    /**
     * Deletes every usage row with no filter, inside a LicensingTransaction.
     */
    @Modifying
    @LicensingTransaction
    @Query("delete from GlsUsageEntity u")
    void deleteClientUsage();

    /**
     * Counts all usage rows. Despite the name, no instance filter applies.
     */
    @Query("select count(u) from GlsUsageEntity u")
    int countForInstance();

    /**
     * Uses the same filter as the multi-tenant findUsagesUnreturnedExpired minus the instance
     * condition. Both window bounds are inclusive; for example, start 100 and threshold 200
     * include expiration times 100 and 200.
     */
    @Query("select r from GlsUsageEntity r" +
            " where r.client.concurrentReturned = false and r.useCount !=0" +
            " and r.expirationTime between :expirationStart and :expirationThreshold" +
            " order by r.expirationTime ASC")
    List<GlsUsage> findUsagesUnreturnedExpired(@Param("expirationStart") long expirationStart,
                                                                 @Param("expirationThreshold")long expirationThreshold,
                                                                 Pageable pageable);


}
