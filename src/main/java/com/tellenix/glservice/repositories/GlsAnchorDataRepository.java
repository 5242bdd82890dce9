/*
 * Spring Data JPA repository for anchor-data rows, registered only under the lls profile, that
 * adds one paged query over all rows to the inherited CRUD and specification methods.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsAnchorDataEntity;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Profile("lls")
public interface GlsAnchorDataRepository extends JpaRepository<GlsAnchorDataEntity, Long>, JpaSpecificationExecutor<GlsAnchorDataEntity> {
    /**
     * Ordering by id keeps page contents stable between calls; for example, page 0 of size 1
     * returns only the lowest-id row, and an empty table gives an empty list.
     */
    @Query("select a from GlsAnchorDataEntity a ORDER BY a.id")
    List<GlsAnchorDataEntity> findAnchorRecord(Pageable page);
}
