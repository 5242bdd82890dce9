/*
 * Spring Data repository for GlsUserRoleEntity rows keyed by Long, inheriting CRUD, paging and
 * Specification-based queries.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsUserRoleEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Spring Data generates the implementation at runtime, so no methods are declared here.
 */
@Repository
public interface GlsUserRoleRepository extends JpaSpecificationExecutor<GlsUserRoleEntity>, JpaRepository<GlsUserRoleEntity, Long> {
}
