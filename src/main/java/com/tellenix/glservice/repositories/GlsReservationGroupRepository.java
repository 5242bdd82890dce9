/*
 * Repository for reservation groups that combines specification queries, standard JPA CRUD and the
 * methods declared by GlsReservationGroupRepositoryCustom. Every hand-written query filters on the
 * owning server instance, so a group is only found through the instance it belongs to. Results are
 * typed as the GlsReservationGroup interface rather than the entity.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsReservationGroupEntity;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroupRepositoryCustom;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsReservationGroupRepository extends JpaSpecificationExecutor<GlsReservationGroupEntity>,JpaRepository<GlsReservationGroupEntity, Long>,GlsReservationGroupRepositoryCustom {
	
	@Query("select count(r.id) from GlsReservationGroupEntity r where r.instance = :instance")
	long countReservationGroups(@Param("instance") GlsServerInstance instance);
	
	/**
	 * Single-valued result: null when this instance has no group with the name, and an error if
	 * more than one matches.
	 */
	@Query("select r from GlsReservationGroupEntity r where r.instance = :instance AND r.name = :groupName")
	GlsReservationGroup findByNameAndInstance(@Param("groupName") String groupName, @Param("instance") GlsServerInstance instance);
	
	/**
	 * Checking the instance as well as the id means an id that belongs to another instance yields
	 * null rather than that group.
	 */
	@Query("select r from GlsReservationGroupEntity r where r.instance = :instance AND r.id = :id")
	GlsReservationGroup findByIdAndInstance(@Param("id") Long id, @Param("instance") GlsServerInstance instance);
	
	/**
	 * Returning a Page makes Spring Data run a count query derived from this select alongside it,
	 * while page size and sort come from the Pageable.
	 */
	@Query("select r from GlsReservationGroupEntity r where r.instance = :instance")
	Page<GlsReservationGroup> findReservationGroupPage(@Param("instance") GlsServerInstance instance, Pageable pageable);
	
	@Query("select r from GlsReservationGroupEntity r where r.instance = :instance")
	List<GlsReservationGroup> findByInstance(@Param("instance") GlsServerInstance instance);

}
