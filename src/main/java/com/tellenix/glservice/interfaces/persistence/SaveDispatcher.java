/*
 * Saves through a DbService; delete and flush default to doing nothing, so implementers override
 * them only when needed.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.dbservice.DbService;

public interface SaveDispatcher {
    void save(DbService service);

    Long getId();

    default void delete(DbService service) {
    }

    default void flush() {
    }

    boolean isMarkedAsDeleted();
}
