/*
 * Fluent builder that creates a GlsFeatureSlice and ties it to a feature, a partition (given as an
 * object, a key or an id), a tenant and a slice key. It also sets the slice's used, limit,
 * reserved, assigned and shared counts and its start time. createMemento sits outside the chain:
 * it returns a SliceMemento built from an id and the used, reserved and shared amounts, not the
 * builder.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsFeatureSliceBuilder {

    public GlsFeatureSliceBuilder withFeature(GlsFeature feature);

    public GlsFeatureSliceBuilder withUsedCount(long usedCount);

    public GlsFeatureSliceBuilder withUsedCountLimit(long usedCountLimit);

    public GlsFeatureSliceBuilder withReservedCount(long reservedCount);

    public GlsFeatureSliceBuilder withAssignedCount(long assignedCount);

    public GlsFeatureSliceBuilder withTenantId(String tenantId);

    public GlsFeatureSliceBuilder withSliceKey(String sliceKey);

    public GlsFeatureSliceBuilder withFeatureName(String featureName);

    public GlsFeatureSliceBuilder withPartitionKey(String partitionKey);
    
    public GlsFeatureSliceBuilder withPartitionId(Long partitionId);

    public GlsFeatureSliceBuilder withSharedCount(long sharedCount);

    GlsFeatureSliceBuilder withStartTime(Long currentTimeMillis);

    GlsFeatureSlice.SliceMemento createMemento(long id, long used, long reserved, long shared);

    GlsFeatureSliceBuilder withPartition(GlsPartition partition);

    GlsFeatureSlice build();
}
