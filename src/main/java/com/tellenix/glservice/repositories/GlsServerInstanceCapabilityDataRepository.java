/*
 * Repository for server-instance capability data keyed by Long id, relying only on methods
 * inherited from JpaRepository.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsServerInstanceCapabilityDataEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsServerInstanceCapabilityDataRepository extends JpaRepository<GlsServerInstanceCapabilityDataEntity, Long> {

}
