/*
 * Repository for server-instance reservation data keyed by Long id, relying only on methods
 * inherited from JpaRepository.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsServerInstanceReservationDataEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsServerInstanceReservationDataRepository extends JpaRepository<GlsServerInstanceReservationDataEntity, Long> {

}
