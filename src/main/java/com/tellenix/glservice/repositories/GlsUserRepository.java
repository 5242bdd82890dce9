/*
 * Stores users that belong either to one server instance or, with a null instance, globally.
 * Lookups by name fetch roles eagerly. Paged listing is split into a page of IDs followed by
 * fetchByIdWithRoles for those IDs. Tenant-wide queries reach users through any instance carrying
 * the tenant ID.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRepositoryCustom;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsUser entities.
 * This interface relies upon CrudRepository and a GlsUserRepositoryCustom interface to
 * generate the queries needed.
 */
@Repository
public interface GlsUserRepository extends PagingAndSortingRepository<GlsUserEntity, Long>,
        CrudRepository<GlsUserEntity, Long>, JpaSpecificationExecutor<GlsUserEntity>, GlsUserRepositoryCustom {
    /**
     * Find the GlsUser for the given identifiers
     * @param userName the identifier of the GlsUser to find
     * @param instance the instance for the user
     * @return a List of the matching GlsUser records, empty if none are found
     */
    @Query("select distinct u from GlsUserEntity u" +
            " join fetch u.roles" +
            " where u.user = :userName AND u.instance = :instance")
    List<GlsUser> findByUserAndInstance(@Param("userName") String userName,
                                           @Param("instance") GlsServerInstance instance);

    /**
     * Matches global users only. The join fetch is an inner join, so a user with no roles is not
     * returned, and distinct removes the repeated row per role.
     */
    @Query("select distinct u from GlsUserEntity u" +
            " join fetch u.roles" +
            " where u.user = :userName AND u.instance IS NULL")
    List<GlsUser> findGlobalUser(@Param("userName") String userName);

    /*
     * Use JPQL queries to obtain the page of IDs, followed by a second retrieval of
     * records matching those IDs.
     */
    @Query(
            value="select u.id from GlsUserEntity u" +
            " where u.instance = :instance",
            countQuery = "select count(u) from GlsUserEntity u" +
                    " where u.instance = :instance")
    Page<Long> pageIdsByInstance(@Param("instance") GlsServerInstance instance, Pageable pageable);

    /**
     * Global counterpart of pageIdsByInstance. The explicit count query supplies the Page total.
     */
    @Query(value="select u.id from GlsUserEntity u where u.instance IS NULL",
            countQuery = "select count(u) from GlsUserEntity u where u.instance IS NULL")
    Page<Long> globalPageIds(Pageable pageable);

    /**
     * Second step of paging, which loads users for a page of IDs. With no ORDER BY, results may
     * not follow the order of ids, and users without roles are dropped by the inner join.
     */
    @Query("select distinct u from GlsUserEntity u" +
            " join fetch u.roles" +
            " where u.id in :ids")
    List<GlsUser> fetchByIdWithRoles(@Param ("ids") List<Long> ids);

    /**
     * Counts only users bound to the instance; global users are not included.
     */
    @Query("select count(u) from GlsUserEntity u" +
            " where u.instance = :instance")
    int countForInstance(@Param("instance") GlsServerInstance instance);

    /**
     * Updates every user with that name in any instance of the tenant, re-enabling them and
     * setting the password hash, expiry and audit fields. Global users never match because their
     * null instance equals no instance. Returns the updated row count, which is 0 when none match.
     */
    @LicensingTransaction
    @Modifying
    @Query("update GlsUserEntity u" +
            " set u.pwHash= :password, u.userExpiry= :userExpiry, u.enabled=true," +
            " u.modifiedBy= :modifiedBy, u.lastModifiedDate= :lastModifiedDate" +
            " where u.user = :userName AND EXISTS (" +
            " select inst.id from GlsServerInstanceEntity inst where inst.tenantId=:tenantId and inst = u.instance )")
    int updateUsersForTenant(@Param("userName") String userName,
                             @Param("tenantId") String tenantId,
                             @Param("password") String password,
                             @Param("userExpiry") Date userExpiry,
                             @Param("modifiedBy") String modifiedBy,
                             @Param("lastModifiedDate")Date lastModifiedDate);

    /**
     * Uses the same tenant match as updateUsersForTenant, but roles are not fetched here.
     */
    @Query("select distinct u from GlsUserEntity u where u.user = :userName AND EXISTS ( select inst.id from GlsServerInstanceEntity inst where inst.tenantId=:tenantId and inst = u.instance )")
    List<GlsUser> findUsersForTenant(@Param("userName") String userName, @Param("tenantId") String tenantId);

    /**
     * Counts the users of all instances of the tenant, with the same tenant match as updateUsersForTenant.
     */
    @Query("select count(u) from GlsUserEntity u where EXISTS ( select inst.id from GlsServerInstanceEntity inst where inst.tenantId=:tenantId and inst = u.instance )")
    int countUsersForTenant(@Param("tenantId") String tenantId);


}
