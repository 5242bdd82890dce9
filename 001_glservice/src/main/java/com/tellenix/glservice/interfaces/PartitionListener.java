package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Told when the partitioning of an instance adds, orphans or deletes a feature.
 */
public interface PartitionListener {

    /**
     * A feature was added to the partitions of the instance.
     */
    void featureAdded(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    /**
     * A feature lost the partitions it was allocated to.
     */
    void featureOrphaned(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    /**
     * A feature was deleted from the partitions of the instance.
     */
    void featureDeleted(GlsServerInstance instance, String featureName, String featureVersion, String featureId);
}
