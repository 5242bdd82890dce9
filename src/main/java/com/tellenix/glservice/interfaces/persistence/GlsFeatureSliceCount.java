/*
 * Used-count access to a feature slice, with a settable tenant id and a used-count limit written
 * through UsedCountLimitSerializer.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.UsedCountLimitSerializer;

public interface GlsFeatureSliceCount
{

    GlsFeatureSlice getFeatureSlice();

    public void setTenantID(String tenantId);

    long getUsedCount();
    void setUsedCount(long used);
    /**
     * addUsedCount returns a long, while forceAddUsedCount returns nothing, so only the former
     * reports an outcome to its caller.
     */
    long addUsedCount(long used);
    void forceAddUsedCount(long used);

    @JsonSerialize(using = UsedCountLimitSerializer.class)
    long getUsedCountLimit();
    void setUsedCountLimit(long usedCountLimit);
}
