/*
 * Repository for configuration metadata that redeclares findById and adds a query reading the
 * metadata row directly.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsConfigMetaEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsConfigMetaRepository extends JpaRepository<GlsConfigMetaEntity, Long>, JpaSpecificationExecutor<GlsConfigMetaEntity> {
    @Override
    Optional<GlsConfigMetaEntity> findById(Long id);
    /**
     * Expects at most one row: none gives null, and more than one makes Spring Data throw instead
     * of choosing.
     */
    @Query("select m from GlsConfigMetaEntity m")
    GlsConfigMetaEntity get();
}
