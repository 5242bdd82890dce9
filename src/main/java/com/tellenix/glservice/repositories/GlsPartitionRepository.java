/*
 * Queries and bulk deletes for the partitions of one server instance, returned through
 * GlsPartition; every query here filters by instance. Name lookups come in two forms, one that
 * includes orphaned partitions and one that excludes them. The paged reads load the
 * partition.slice.graph entity graph, and the deletes run as bulk JPQL under
 * @LicensingTransaction.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsPartitionRepository extends  PagingAndSortingRepository<GlsPartitionEntity, Long>
{

    /**
     * Returns the highest id first; distinct removes any repeated partitions.
     */
    @Query("select distinct p from GlsPartitionEntity p where p.instance = :instance  order by p.id DESC")
    List<GlsPartition> findPartitionsForInstance(@Param("instance") GlsServerInstance instance);

    /**
     * Names without a partition are skipped, so the list can be shorter than names; it is ordered
     * by descending id, not by the order of names.
     */
    @Query("select p from GlsPartitionEntity p where p.instance = :instance and p.name in :names order by p.id DESC")
    List<GlsPartition> getPartitionsByNamesAndInstance(@Param("instance") GlsServerInstance instance, @Param("names") List<String> names);


    /**
     * Returns an empty Optional when nothing matches, orphaned partitions included in the search;
     * throws IncorrectResultSizeDataAccessException if two partitions share the name.
     */
    @Query("select distinct p from GlsPartitionEntity p where p.instance = :instance and p.name = :name")
    Optional<GlsPartition> findNamedPartitionForInstance(@Param("instance") GlsServerInstance instance, @Param("name") String name);

    /**
     * Same lookup, but an orphaned partition with the name yields an empty Optional.
     */
    @Query("select distinct p from GlsPartitionEntity p where p.instance = :instance and p.name = :name and p.orphaned = false")
    Optional<GlsPartition> findUnorphanedNamedPartitionForInstance(@Param("instance") GlsServerInstance instance, @Param("name") String name);


    /**
     * Removes every partition of the instance, default included, as a bulk delete without
     * cascades.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsPartitionEntity p where p.instance = :instance")
    void deletePartitions(@Param("instance") GlsServerInstance instance);

    /**
     * Keeps the partition named 'default' and returns the number of rows deleted, for example 0
     * when only default exists.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsPartitionEntity p where p.instance = :instance and p.name <> 'default'")
    int deleteNonDefaultPartitions(@Param("instance") GlsServerInstance instance);

    /**
     * With a LOAD graph, the attributes the graph names are fetched eagerly, and all others keep
     * their mapped fetch type.
     */
    @Query("select p from GlsPartitionEntity p where p.instance = :instance")
    @EntityGraph(value = "partition.slice.graph", type = EntityGraph.EntityGraphType.LOAD)
    Page<GlsPartition> findByInstance(@Param("instance") GlsServerInstance instance, Pageable pageable);

    @EntityGraph(value = "partition.slice.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select p from GlsPartitionEntity p where p.instance = :instance and p.orphaned = false")
    Page<GlsPartition> findUnorphanedByInstance(@Param("instance") GlsServerInstance instance, Pageable pageable);

    /**
     * The id must also belong to the instance, so a partition of another instance gives an empty
     * Optional.
     */
    @Query("select p from GlsPartitionEntity p where p.instance = :instance and p.id = :id")
    Optional<GlsPartition> findForInstanceByPartitionId(@Param("instance") GlsServerInstance instance, @Param("id") Long id);

    /**
     * Counts all partitions of the instance, orphaned and default included.
     */
    @Query("select count(p) from GlsPartitionEntity p where p.instance = :instance")
    int countForInstance(@Param("instance") GlsServerInstance instance);
}
