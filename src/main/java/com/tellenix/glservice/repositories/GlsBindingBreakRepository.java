/*
 * Spring Data JPA repository for binding-break entities, active only under the lls profile, with
 * no queries beyond the inherited CRUD, paging and specification methods.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsBindingBreakEntity;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
@Profile("lls")
public interface GlsBindingBreakRepository extends JpaRepository<GlsBindingBreakEntity,Long>
        , JpaSpecificationExecutor<GlsBindingBreakEntity> {
}
