/*
 * Base repository type that adds saveAllInBatch on top of JpaRepository.
 */
package com.tellenix.glservice.repositories;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Stops Spring Data creating a bean for this generic interface itself.
 */
@NoRepositoryBean
public interface JpaBatchRepository<T, ID extends Serializable> extends JpaRepository<T, ID> {

    /**
     * Delegates to saveAll and returns the saved entities.
     */
    default List<T> saveAllInBatch(List<T> entities) {
        return saveAll(entities);
    }
}
