/*
 * Finds server instances that have a client changed after the instance's recorded sync or publish
 * time. It returns their server, tenant and enterprise identifiers rather than entities.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsServerInstanceSyncDataEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceIdentifiers;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsServerInstanceSyncData entities.
 */
@Repository
public interface GlsServerInstanceSyncDataRepository
        extends JpaRepository<GlsServerInstanceSyncDataEntity, Long> {


    /**
     * An instance qualifies when at least one of its clients has an updateTime later than
     * lastSyncTime. An instance whose lastSyncTime is null never qualifies, because the comparison
     * with null is not true.
     */
    @Query("select s.instance.serverInstanceId, s.instance.tenantId, s.instance.enterpriseId" +
            " from GlsServerInstanceSyncDataEntity s" +
            " where exists (" +
            "    " +
            "select 1 from GlsClientEntity as c" +
            "    " +
            "where s.instance = c.instance" +
            "    and" +
            "    " +
            "(c.updateTime  > s.lastSyncTime)" +
            "    )"
    )
    List<GlsServerInstanceIdentifiers> getServersWithSyncPending();

    /**
     * Compares against lastMessagePublishedTime instead, and falls back to :now when that is null.
     * Example: with now 1000 and no publish time, a client updateTime of 1500 qualifies and 900
     * does not.
     */
    @Query("select s.instance.serverInstanceId, s.instance.tenantId, s.instance.enterpriseId" +
            " from GlsServerInstanceSyncDataEntity s" +
            " where exists (" +
            "    " +
            "select 1 from GlsClientEntity as c" +
            "    " +
            "where s.instance = c.instance" +
            "    and" +
            "((s.lastMessagePublishedTime is null  and c.updateTime > :now ) OR (c.updateTime >  s.lastMessagePublishedTime))" +
            "    )"
    )
    List<GlsServerInstanceIdentifiers> getServersWithJsonSyncPending(@Param("now") long now);



}
