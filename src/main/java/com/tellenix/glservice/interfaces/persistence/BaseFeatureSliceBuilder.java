/*
 * Holds the state a concrete subclass needs to build a feature slice; each with-method stores one
 * argument and returns this so calls chain. There is no constructor and no field initialiser, so
 * every field starts at the Java default of zero, false or null until a setter runs. Several
 * setters fill a field with a different name: withReservedCount writes usedAmount and
 * withStartTime writes maxPerHost. Subclasses should therefore go by the assignments, not the
 * method names.
 */
package com.tellenix.glservice.interfaces.persistence;

/**
 * BaseFeatureSliceBuilder is an abstract class that serves as a base for concrete `GlsFeatureSliceBuilder`
 * implementations. It encapsulates the shared state and fluent builder methods used to construct a
 * `GlsFeatureSlice` instance.
 */
public abstract class BaseFeatureSliceBuilder implements GlsFeatureSliceBuilder {

    protected GlsFeature feature;

    protected long sliceCount;

    protected long usedAmount;

    protected long requestedAmount;

    protected String featureName;

    protected String featureVersion;

    protected String featureKey;

    protected String featureId;

    protected GlsServerInstance serverInstance;

    protected GlsPartition partition;

    /**
     * A boxed Long, so null means no partition id was given, unlike the primitive counts, which
     * default to 0.
     */
    protected Long partitionId;

    protected long reservedAmount;

    protected long overdraftAmount;

    protected long pendingAmount;

    protected boolean active;

    protected long usedCount;

    protected String tenantId;

    protected String partitionKey;

    /**
     * Also boxed, so null stands for no value; it is filled by withStartTime.
     */
    protected Long maxPerHost;

    protected GlsFeatureSlice.SliceMemento sliceMemento;

    protected long sliceAmount;

    protected long usageAmount;

    protected long reservedUsageAmount;

    protected long overdraftUsedAmount;

    protected long overdraftLimit;

    @Override
    public GlsFeatureSliceBuilder withFeature(GlsFeature feature) {
        this.feature = feature;
        return this;
    }

    /**
     * withUsedCountLimit fills sliceCount; the separate usedCount field is filled by
     * withUsedCount.
     */
    @Override
    public GlsFeatureSliceBuilder withUsedCountLimit(long sliceCount) {
        this.sliceCount = sliceCount;
        return this;
    }

    /**
     * withReservedCount fills usedAmount, withAssignedCount fills requestedAmount and
     * withSharedCount fills reservedAmount.
     */
    @Override
    public GlsFeatureSliceBuilder withReservedCount(long usedAmount) {
        this.usedAmount = usedAmount;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withAssignedCount(long requestedAmount) {
        this.requestedAmount = requestedAmount;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * withSliceKey fills featureVersion and withFeatureName fills featureId; the featureName and
     * featureKey fields are not set by any method here.
     */
    @Override
    public GlsFeatureSliceBuilder withSliceKey(String featureVersion) {
        this.featureVersion = featureVersion;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withFeatureName(String featureId) {
        this.featureId = featureId;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withPartitionId(Long partitionId) {
        this.partitionId = partitionId;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withSharedCount(long reservedAmount) {
        this.reservedAmount = reservedAmount;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withStartTime(Long maxPerHost) {
        this.maxPerHost = maxPerHost;
        return this;
    }

    @Override
    public GlsFeatureSliceBuilder withUsedCount(long usedCount) {
        this.usedCount = usedCount;
        return this;
    }

    @Override
    public GlsFeatureSlice.SliceMemento createMemento(long sliceAmount, long usageAmount, long reservedUsageAmount, long overdraftUsedAmount) {
        return null;
    }

    @Override
    public GlsFeatureSliceBuilder withPartition(GlsPartition partition) {
        this.partition = partition;
        return this;
    }

}
