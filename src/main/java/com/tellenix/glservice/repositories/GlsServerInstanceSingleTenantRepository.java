package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * The JPA Repository for instance records when one enterprise represents a single instance system.
 */

@Profile("lls")
@Repository
public interface GlsServerInstanceSingleTenantRepository
        extends JpaSpecificationExecutor<GlsServerInstanceEntity>,
        PagingAndSortingRepository<GlsServerInstanceEntity, Long> {


    /**
     * Convenience method for retrieving a single server instance within a system with a single enterprise.
     * @return the single instance of the database
     */
    @Query("select distinct s from GlsServerInstanceEntity s" +
            " JOIN FETCH s.configSet" +
            " JOIN FETCH s.capaData" +
            " JOIN FETCH s.syncData" +
            " JOIN FETCH s.reservationData"
    )
    Optional<GlsServerInstance> findSingleServerInstance();


}
