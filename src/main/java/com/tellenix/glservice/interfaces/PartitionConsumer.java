package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;

/**
 * Generic partition builder interface.
 *
 * @see GlsPartitionCollectionBuilder
 *
 */
public interface PartitionConsumer {

    /**
     * Builds partitions with the supplied builder.
     *
     * @param builder collection builder
     */
    void applyPartitions(GlsPartitionCollectionBuilder.Builder builder);
}
