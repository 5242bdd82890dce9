/*
 * Looks up server instance records by database id, server instance ID, enterprise or tenant. It
 * also lists the distinct enterprise and tenant values across all instances. The full lookup by
 * server instance ID fetch-joins capability, sync, reservation and config data in one query.
 * Because those are inner fetch joins, an instance lacking any of the four is not found at all.
 * The other entity queries load the instance rows alone. Several listings come in both list and
 * Page forms, so callers can take everything at once or walk it with a Pageable.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceIdentifiers;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceRepositoryCustom;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsServerInstance entities.
 * This interface relies upon PagingAndSortingRepository and JpaSpecificationExecutor
 * to generate the queries needed.
 */
@Repository
public interface GlsServerInstanceRepository
        extends JpaSpecificationExecutor<GlsServerInstanceEntity>,
        JpaRepository<GlsServerInstanceEntity, Long>,
        GlsServerInstanceRepositoryCustom {

    /**
     * Find an instance by its server identifier.
     * @param instanceId the server instance identifier of the instance
     * @return an Optional holding the found GlsServerInstance entity, or an empty Optional
     */
    @Query("select s from GlsServerInstanceEntity s" +
            " JOIN FETCH s.capaData" +
            " JOIN FETCH s.syncData" +
            " JOIN FETCH s.reservationData" +
            " JOIN FETCH s.configSet" +
            " where s.serverInstanceId = :instanceId"
    )
    Optional<GlsServerInstance> findServerInstance(@Param("instanceId") String instanceId);

    /**
     * Retrieve a record for the given identifier IF the version is not the specified value. If the
     * version value does match that of the version of the record retrieved via the identifier, an empty
     * Optional is returned. If no such record exists, then an empty Optional is returned.
     * @param id the server instance identifier
     * @param version the version value to match
     * @return an Optional holding the GlsServerInstance to find, or an empty Optional
     */
    @Query("select s from GlsServerInstanceEntity s" +
            " where s.id = :id and s.version <> :version"
    )
    Optional<GlsServerInstance> findRefreshedInstance(@Param("id") Long id, @Param("version") Long version);

    /**
     * Returns every instance's server ID, ordered by database id so repeated calls list them in
     * the same sequence. There is no tenant or enterprise filter.
     */
    @Query("select s.serverInstanceId from GlsServerInstanceEntity s" +
            " ORDER BY s.id ASC")
    List<String> getServerInstanceIds();

    /**
     * Counts all instance rows with no filter. The result is 0 on an empty table.
     */
    @Query("select count(s.id) from GlsServerInstanceEntity s")
    int getServerInstanceCount();

    /**
     * Find all instances registered for the given enterprise identifier.
     * @param enterpriseId the enterprise identifier to find
     * @return A List of GlsServerInstance entities, empty if none are found.
     */
    @Query("select s from GlsServerInstanceEntity s" +
            " where s.enterpriseId=:enterpriseId"
    )
    List<GlsServerInstance> findByEnterpriseId(@Param("enterpriseId") String enterpriseId);

    /**
     * Returns server instance ID strings rather than entities for one tenant, again ordered by
     * database id. An unknown tenant yields an empty list, and the method compares with
     * countInstancesByTenantId, which counts the same rows.
     */
    @Query("select s.serverInstanceId from GlsServerInstanceEntity s" +
            " where s.tenantId=:tenantId ORDER BY s.id ASC")
    List<String> findTenantInstances(@Param("tenantId") String tenantId);

    /**
     * This is the unpaged form of findEnterprises: the same distinct enterprise IDs in ascending
     * order, all in one list. An enterprise owning several instances appears only once.
     */
    @Query("select distinct s.enterpriseId from GlsServerInstanceEntity s" +
            " order by s.enterpriseId ASC")
    List<String> findAllEnterprises();

    /**
     * Find all enterprise IDs in the instance range, page by page.
     * @param pageable the Pageable object defining the nature of the return
     * @return A Page of String values containing the enterprise IDs for these instances
     */
    @Query("select distinct s.enterpriseId from GlsServerInstanceEntity s" +
            " order by s.enterpriseId ASC")
    Page<String> findEnterprises(Pageable pageable);

    /**
     * Find all server instances of interest.
     * @return a List of GlsServerInstance entities
     */
    @Query("select s from GlsServerInstanceEntity s")
    List<GlsServerInstance> findAllInstances();

    /**
     * Find all server instances of interest.
     * @return a Page of GlsServerInstance entities
     */
    @Query("select s from GlsServerInstanceEntity s")
    Page<GlsServerInstance> findAllInstances(Pageable pageable);

    /**
     * Find all enterprise instances of interest.
     * @return a Page of GlsServerInstance entities
     */
    @Query("select s from GlsServerInstanceEntity s" +
            " where s.enterpriseId=:enterpriseId"
    )
    Page<GlsServerInstance> findEnterpriseInstances(@Param("enterpriseId") String enterpriseId, Pageable pageable);

    /**
     * Find all instances of interest having the 'reservations' rule model.
     * @return a Page of all instances with the 'reservations' model
     */
    @Query("select r.instance from GlsRulesEntity r where r.modelName='reservations'")
    Page<GlsServerInstanceEntity> findInstancesWithReservationModel(Pageable pageable);

    /**
     * Returns a count of the number of instances corresponding to a tenant ID
     * @param tenantId the tenant ID to query for
     * @return an integer count of the number of instances in this tenant, or 0 if none can be counted
     */
    @Query("select count(s) from GlsServerInstanceEntity s where s.tenantId=:tenantId")
    int countInstancesByTenantId(@Param("tenantId") String tenantId);

    /**
     * Returns a list of the distinct tenant IDs for the database entries
     * @return a list of all tenant IDs, or an empty list
     */
    @Query("select distinct s.tenantId from GlsServerInstanceEntity s" +
            " order by s.tenantId ASC")
    List<String> findAllTenants();
    /**
     * Server instance IDs, one page at a time.
     */
    @Query(value = "select s.serverInstanceId from GlsServerInstanceEntity s order by s.serverInstanceId",
            countQuery = "select count(s) from GlsServerInstanceEntity s")
    Page<String> pageServerInstanceIds(Pageable pageable);

    /**
     * Instances owned by one tenant.
     */
    @Query("select s from GlsServerInstanceEntity s where s.tenantId = :tenantId order by s.id")
    List<GlsServerInstance> findByTenantId(@Param("tenantId") String tenantId);

    /**
     * Instances owned by one tenant, one page at a time.
     */
    @Query(value = "select s from GlsServerInstanceEntity s where s.tenantId = :tenantId",
            countQuery = "select count(s) from GlsServerInstanceEntity s where s.tenantId = :tenantId")
    Page<GlsServerInstance> findByTenantId(@Param("tenantId") String tenantId, Pageable pageable);

    /**
     * The server instance ID and tenant of every instance.
     */
    @Query("select s.serverInstanceId as serverInstanceId, s.tenantId as tenantId from GlsServerInstanceEntity s")
    List<GlsServerInstanceIdentifiers> findServerInstanceIdentifiers();

    /**
     * Counts the instances with the given server instance ID.
     */
    @Query("select count(s) from GlsServerInstanceEntity s where s.serverInstanceId = :instanceId")
    int countByServerInstanceId(@Param("instanceId") String instanceId);

}
