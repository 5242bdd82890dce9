/*
 * Repository for startup task records, looked up by their task string.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsStartupTaskEntity;

import org.springframework.stereotype.Repository;

@Repository
public interface GlsStartupTaskRepository extends JpaBatchRepository<GlsStartupTaskEntity, Long> {
	
    /**
     * Null when no record has this task.
     */
    GlsStartupTaskEntity findByTask(String task);

	
}
