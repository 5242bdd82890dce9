/*
 * Saves through a given PartitionService and exposes an id and a version.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.PartitionService;

public interface PartitionSaveDispatcher {
    void save(PartitionService service);
    Long getId();
    Long getVersion();
}
