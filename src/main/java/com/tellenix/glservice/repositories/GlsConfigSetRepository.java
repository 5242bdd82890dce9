/*
 * Spring Data JPA repository for configuration-set entities that combines generated CRUD,
 * specification queries and the GlsConfigSetRepositoryCustom fragment, with lookup by id or by
 * name.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsConfigSetEntity;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSetRepositoryCustom;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsConfigSetRepository extends JpaRepository<GlsConfigSetEntity, Long>,
        JpaSpecificationExecutor<GlsConfigSetEntity>, GlsConfigSetRepositoryCustom
{
    @Override
    Optional<GlsConfigSetEntity> findById(Long id);

    /**
     * Derived query that returns null when no row has this name, and throws
     * IncorrectResultSizeDataAccessException when several rows do.
     */
    GlsConfigSetEntity findByName(String name);
}
