/*
 * Reads user audit records for the datacenter profile, keyed by user name plus one scope: global
 * (no instance), a single instance, or a tenant. Each query lists the highest id first.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsUserAuditEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUserAudit;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsUserAudit entities.
 * This interface relies upon the CrudRepository interface to generate queries.
 */
@Profile("datacenter")
@Repository
public interface GlsUserAuditRepository extends CrudRepository<GlsUserAuditEntity, Long> {

    /**
     * Matches only records with no instance.
     */
    @Query("select u from GlsUserAuditEntity u" +
            " where u.user = :userName AND u.instance IS NULL" +
            " ORDER BY u.id DESC")
    List<GlsUserAudit> findUserAuditRecordByUsername(@Param("userName") String userName);

    /**
     * Matches records for that instance only. Global records never match because their instance is
     * null.
     */
    @Query("select u from GlsUserAuditEntity u" +
            " where u.user = :userName AND u.instance = :instance" +
            " ORDER BY u.id DESC")
    List<GlsUserAudit> findUserAuditRecordByUserAndInstance(@Param("userName") String userName,
                                                            @Param("instance") GlsServerInstance instance);

    /**
     * Filters on the record's own tenantId column rather than going through an instance, so
     * records match whatever instance they hold.
     */
    @Query("select u from GlsUserAuditEntity u" +
            " where u.user = :userName AND u.tenantId = :tenantId" +
            " ORDER BY u.id DESC")
    List<GlsUserAudit> findUsersAuditRecordForTenant(@Param("userName")String userName,
                                                     @Param("tenantId")String tenantId);
}
