/*
 * Repository over request-mapping rows, each tying a host id string to a server instance and that
 * mapping's last client. Every hand-written query here is scoped to one instance. The expiry query
 * hands back clients rather than mappings, while the host id query fetch-joins client and instance
 * so both are loaded with the result.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsRequestMappingRepository extends CrudRepository<GlsRequestMappingEntity,Long> {

	/**
	 * Both between bounds are inclusive, so with start 100 and threshold 200 a mapping expiring at
	 * 200 is returned and one at 201 is not. Ordering by earliest expiry means a page of size 10
	 * yields the clients of the ten soonest-expiring unreturned mappings.
	 */
	@Query("select r.lastClient from GlsRequestMappingEntity r where r.instance = :instance and r.concurrentReturned = false and r.expires between :expirationStart and :expirationThreshold order by r.expires ASC")
	List<GlsClient> findClientsUnreturnedExpired(@Param("instance") GlsServerInstance instance, @Param("expirationStart") long expirationStart, @Param("expirationThreshold") long expirationThreshold, Pageable pageable);
	
	/**
	 * Returns a list, so several mappings with the same host id string in one instance all come
	 * back.
	 */
	@Query("select r from GlsRequestMappingEntity r join fetch r.lastClient join fetch r.instance where r.hostidString = :hostidStr and r.instance.id = :id")
	List<GlsRequestMappingEntity> findByHostidString(@Param("hostidStr") String hostid, @Param("id") Long instanceId);

	/**
	 * Counts every mapping of the instance, whatever its expiry or returned state.
	 */
	@Query("select count(r) from GlsRequestMappingEntity r where r.instance = :instance")
	long countByInstance(@Param("instance") GlsServerInstance instance);

	/**
	 * All mappings of one instance.
	 */
	@Query("select r from GlsRequestMappingEntity r where r.instance = :instance")
	List<GlsRequestMappingEntity> findByInstance(@Param("instance") GlsServerInstance instance);

	/**
	 * Removes every mapping of one instance in one statement, before its clients are removed.
	 */
	@Modifying
	@Query("delete from GlsRequestMappingEntity r where r.instance = :instance")
	int deleteByInstance(@Param("instance") GlsServerInstance instance);

}
