/*
 * Spring Data repository, active only under the "lls" profile, that reads and deletes partition
 * entities with no instance or tenant filter, so every query sees all partitions in the table.
 * Lists come back newest id first, and the two bulk deletes run as single JPQL statements inside
 * the licensing transaction.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Profile("lls")
@Repository
public interface GlsPartitionSingleTenantRepository extends PagingAndSortingRepository<GlsPartitionEntity,Long>, JpaSpecificationExecutor<GlsPartitionEntity> {

    @Query("select p from GlsPartitionEntity p  order by p.id DESC")
    List<GlsPartition> findPartitionsForInstance();

    /**
     * Matches on name alone, so if two rows share a name, building the Optional fails instead of
     * picking one.
     */
    @Query("select p from GlsPartitionEntity p  where p.name = :name")
    Optional<GlsPartition> findNamedPartitionForInstance(@Param("name") String name);

    /**
     * Names with no matching row are simply absent from the result, which keeps the same
     * descending id order.
     */
    @Query("select p from GlsPartitionEntity p where p.name in :names order by p.id DESC")
    List<GlsPartition> getPartitionsByNames(@Param("names") List<String> names);

    /**
     * Removes every partition, including "default".
     */
    @LicensingTransaction
	@Modifying
    @Query("delete from GlsPartitionEntity p")
    void deletePartitions();

    /**
     * Keeps only the row named "default" and returns how many rows were removed.
     */
    @LicensingTransaction
	@Modifying
    @Query("delete from GlsPartitionEntity p where p.name <> 'default'")
    int deleteNonDefaultPartitions();

}
