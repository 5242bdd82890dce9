package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * Base of the usage builders: holds the times and counts given to the {@link GlsUsageBuilder} methods,
 * in milliseconds; the subclass builds the usage from them. A consumed time that is not given is the
 * time the builder was made; the other times default to 0.
 */
public abstract class AbstractGlsUsageBuilder implements GlsUsageBuilder {

    protected long consumedTime = System.currentTimeMillis();

    protected long updatedTime;

    protected long expirationTime;

    protected long useCount;

    protected long reservedCount;

    @Override
    public GlsUsageBuilder withConsumedTime(Timestamp consumedTime) {
        this.consumedTime = (consumedTime == null) ? System.currentTimeMillis() : consumedTime.getMilliseconds();
        return this;
    }

    @Override
    public GlsUsageBuilder withUpdatedTime(Timestamp updatedTime) {
        this.updatedTime = (updatedTime == null) ? 0L : updatedTime.getMilliseconds();
        return this;
    }

    @Override
    public GlsUsageBuilder withExpirationTime(Timestamp expirationTime) {
        this.expirationTime = (expirationTime == null) ? 0L : expirationTime.getMilliseconds();
        return this;
    }

    @Override
    public GlsUsageBuilder withUseCount(long useCount) {
        this.useCount = useCount;
        return this;
    }

    @Override
    public GlsUsageBuilder withReservedCount(long reservedCount) {
        this.reservedCount = reservedCount;
        return this;
    }
}
