package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * Abstract base implementation of {@link GlsUsageBuilder}
 * - converts needed Timestamp types
 */
public abstract class AbstractUsageBuilder implements GlsUsageBuilder {

    protected long usageCount  = 0;
    protected long renewTime   = 0;
    protected long endTime     = 0;
    protected long startTime   = 0;
    protected long renewCount  = 0;

    /**
     * Sets the start timestamp
     * @param startTime - start timestamp - current time if null
     * @return builder with this value set
     */
    @Override
    public GlsUsageBuilder setStartTime(Timestamp startTime) {
        this.startTime = (startTime == null)
                ? System.currentTimeMillis()
                : startTime.getMilliseconds();
        return this;
    }

    /**
     * Sets the timestamp when the corresponding borrow ends
     * @param endTime - borrow endtime
     * @return builder with this value set
     * - value is zero if not ending
     */
    @Override
    public GlsUsageBuilder setEndTime(Timestamp endTime) {
        this.endTime = (endTime == null) ? 0 : endTime.getMilliseconds();
        return this;
    }

    /**
     * set the lastRenewTime of this entry
     * @param renewTime - time that this entry was last renewed - zero if null
     * @return builder with the renewTime value set
     */
    @Override
    public GlsUsageBuilder setRenewTime(Timestamp renewTime) {
        this.renewTime = (renewTime == null) ? 0 : renewTime.getMilliseconds();
        return this;
    }

    /**
     * set the quantity of this entry
     * @param licenseQty - quantity - default is zero
     * @return builder with this value set
     */
    @Override
    public GlsUsageBuilder setUsageCount(long licenseQty) {
        this.usageCount = licenseQty;
        return this;
    }

    /**
     * renew count of this entry - default is zero
     * @param renewCount - renew count
     * @return builder
     */
    @Override
    public GlsUsageBuilder setRenewCount(long renewCount) {
        this.renewCount = renewCount;
        return this;
    }
}
