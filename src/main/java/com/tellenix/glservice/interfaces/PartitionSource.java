package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;

/**
 * A source of partitions and their feature allocations, which it adds to a partition builder.
 */
public interface PartitionSource {

    /**
     * Add the partitions of this source to the builder.
     *
     * @param builder the partition builder
     */
    void populate(GlsPartitionCollectionBuilder.Builder builder);
}
