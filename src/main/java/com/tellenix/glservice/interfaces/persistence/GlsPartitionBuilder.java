package com.tellenix.glservice.interfaces.persistence;

/**
 * Fluent builder of a partition.
 */
public interface GlsPartitionBuilder
{
    GlsPartitionBuilder withName(String name);

    GlsPartitionBuilder withDescription(String description);
}
