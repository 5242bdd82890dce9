/*
 * Repository for binding-info entities under the lls profile that adds one derived query to the
 * inherited CRUD and specification methods.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsBindingInfoEntity;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
@Profile("lls")
public interface GlsBindingInfoRepository extends JpaRepository<GlsBindingInfoEntity, Long>, JpaSpecificationExecutor<GlsBindingInfoEntity> {
    /**
     * Returns every row sorted by bindSequence, lowest first; the method name alone defines the
     * query, so renaming it changes or breaks the query.
     */
    List<GlsBindingInfoEntity> findAllByOrderByBindSequenceAsc();
}
