/*
 * Repository for the rules record of a server instance, where both methods derive their query from
 * the method name and match on the instance property.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsRulesEntity;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsRulesRepository extends CrudRepository<GlsRulesEntity,Long> {

    /**
     * Null when the instance has no rules, and an error if it has several.
     */
    GlsRules findByInstance(@Param("instance") GlsServerInstance instance);
    
    /**
     * Loads the matching entities, removes each, and returns how many were removed.
     */
    @Modifying
    int deleteByInstance(GlsServerInstance instance);

}
