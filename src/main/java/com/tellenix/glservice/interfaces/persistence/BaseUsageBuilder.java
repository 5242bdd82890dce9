package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * BaseUsageBuilder is an abstract class that serves as a base for concrete `GlsUsageBuilder` implementations.
 * It encapsulates the shared state and fluent builder methods used to construct a `GlsUsage` instance.
 */
public abstract class BaseUsageBuilder implements GlsUsageBuilder {
    protected GlsUsage.UsageKind usageKind;
    protected long endTime;
    protected long startTime;
    protected long count;
    protected long lastUpdateTime;
    protected long totalCount;
    protected String reservationGroupName;
    protected int meteredUndoInterval;

    public BaseUsageBuilder() {
        this.count = 0;
        this.lastUpdateTime = 0L;
        this.endTime = 0L;
        this.startTime = 0L;
        this.totalCount = 0;
        this.usageKind = null;
        this.reservationGroupName = null;
        this.meteredUndoInterval = 0;
    }

    /**
     * Sets the time the usage was consumed.
     *
     * @param consumedTime The consumed timestamp, or null for the current time.
     * @return The current `GlsUsageBuilder` instance for method chaining.
     */
    @Override
    public GlsUsageBuilder withConsumedTime(Timestamp consumedTime) {
        this.startTime = (consumedTime == null) ? System.currentTimeMillis() : consumedTime.getMilliseconds();
        return this;
    }

    @Override
    public GlsUsageBuilder withUpdatedTime(Timestamp updatedTime) {
        this.endTime = (updatedTime == null) ? 0L : updatedTime.getMilliseconds();
        return this;
    }

    /**
     * Sets the expiration time of the usage
     *
     * @param expire  usage expiration, or null for none
     * @return The current `GlsUsageBuilder` instance for method chaining.
     */
    @Override
    public GlsUsageBuilder withExpirationTime(Timestamp expire) {
        this.lastUpdateTime = (expire == null) ? 0L : expire.getMilliseconds();
        return this;
    }

    /**
     * Sets the usage count.
     *
     * @param count The usage count.
     * @return The current `GlsUsageBuilder` instance for method chaining.
     */
    @Override
    public GlsUsageBuilder withUseCount(long count) {
        this.count = count;
        return this;
    }

    /**
     * Sets the reservation amount.
     * @param reservedAmount The number of counts reserved.
     *
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUsageBuilder withReservedCount(long reservedAmount) {
        this.totalCount = reservedAmount;
        return this;
    }

    /**
     * Sets the usage kind for this usage record
     */
    @Override
    public GlsUsageBuilder withUsageKind(GlsUsage.UsageKind usageKind) {
        this.usageKind = usageKind;
        return this;
    }

    /**
     * Sets the metered undo interval of the usage
     *
     * @param meteredUndoInterval the metered undo interval
     * @return The current `GlsUsageBuilder` instance for method chaining.
     */
    @Override
    public GlsUsageBuilder withVersionIndex(int meteredUndoInterval) {
        this.meteredUndoInterval = meteredUndoInterval;
        return this;
    }

    @Override
    public GlsUsageBuilder withPartitionName(String reservationGroupName) {
        this.reservationGroupName = reservationGroupName;
        return this;
    }
}
