/*
 * Limits how many units of a feature a client may take from a series of feature slices, applying
 * each slice's per-host maximum. For each slice, computeAvailable is called before allocate, and
 * allocate then records the amount taken. State carries over between calls, so a later slice's
 * remaining count depends on the last allocation. isLimited reports whether the last limited slice
 * cut the request.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

class FeatureAllocation {

    private final GlsClient client;
    private final boolean incremental;
    private final boolean renewOfPreviousCounts;
    private final boolean allowDuplicateClients;
    private Long remainingCounts;
    private long allocated;
    private GlsFeatureSliceEntity lastSlice;
    private boolean limited;

    public FeatureAllocation(GlsClient client,
                             boolean incremental,
                             boolean renewOfPreviousCounts,
                             boolean allowDuplicateClients)
    {
        this.client = client;
        this.incremental = incremental;
        this.renewOfPreviousCounts = renewOfPreviousCounts;
        this.allowDuplicateClients = allowDuplicateClients;
    }

    public long computeAvailable(GlsFeatureSliceEntity slice, long available)
    {
        // Slices without a per-host maximum return the request unchanged and leave remainingCounts
        // and limited as they were.
        if (slice.getMaxPerHost() == null)
        {
            // no limitation
            return available;
        }

        // On a new slice the remaining count restarts at its maximum minus the last allocation, so
        // a maximum of 10 after allocating 4 leaves 6.
        if (!slice.equals(lastSlice))
        {
            lastSlice = slice;
            remainingCounts = slice.getMaxPerHost() - allocated;
        }

        long allowed;
        // With 6 remaining and a request of 8, allowed becomes 6.
        if (remainingCounts >= available)
        {
            // more than enough left on this slice to satisfy the request
            allowed = available;
        }
        else
        {
            // The slice max units limitation reduces the available count
            allowed = remainingCounts;
        }

        // When the client exists and the request is incremental but not a renewal, or duplicates
        // are allowed, the units the client already holds under this feature name are subtracted,
        // floored at 0; for example, allowed 6 with 4 in use gives 2.
        if (client != null &&
                (incremental && !renewOfPreviousCounts || allowDuplicateClients)) {
            remainingCounts = Math.max(
                    0L,
                    allowed - client
                            .getUsages()
                            .stream()
                            .filter(u -> u
                                    .getFeature()
                                    .getFeatureName()
                                    .equals(slice.getFeatureName()))
                            .mapToLong(GlsUsage::getUseCount)
                            .sum());
            allowed = remainingCounts;
        }
        limited = allowed < available;
        return allowed;
    }

    /**
     * Replaces, rather than adds to, the allocated amount and lowers the remaining count by it,
     * floored at 0; nothing happens until a slice with a maximum has been computed.
     */
    public void allocate(long available)
    {
        if (remainingCounts != null)
        {
            allocated = available;
            remainingCounts = Math.max(0L, remainingCounts.longValue() - allocated);
        }
    }

    public boolean isLimited()
    {
        return limited;
    }
}
