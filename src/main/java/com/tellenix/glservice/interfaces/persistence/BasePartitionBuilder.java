package com.tellenix.glservice.interfaces.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * BasePartitionBuilder provides concrete implementations for setting the fields of the `GlsPartitionBuilder`
 * interface. It handles the construction of a GlsPartition object by storing various identifying and
 * descriptive attributes.
 * <p>
 * This class is intended to be extended by a concrete builder class.
 */
public abstract class BasePartitionBuilder implements GlsPartitionBuilder {

    protected String description;
    protected GlsServerInstance serverInstance;
    protected List<GlsFeatureSlice> featureSlices = new ArrayList<>();
    protected boolean merged;
    protected GlsPartition.MergeState mergeState = GlsPartition.MergeState.NONE;
    protected GlsHostid hostId;
    protected String name;

    public BasePartitionBuilder() {}

    /**
     * Sets the name of the partition.
     * @param name The name for the partition.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsPartitionBuilder withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the description of the partition.
     * @param description The description of the partition.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsPartitionBuilder withDescription(String description) {
        this.description = description;
        return this;
    }
}
