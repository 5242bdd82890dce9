package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

/**
 * Holder of a slice's usage per host and count remaining.
 */
class SliceAllocator {
  private final GlsClient previousClient;
  private final boolean incremental;
  private final boolean renewCounts;
  private final boolean allowDuplicateClients;

  /**
   * Remaining in this slice allowed for the host.
   *
   * Set to the slice's max per host minus the last allocated count when a new slice is checked,
   * and reduced by recorded allocations.
   */
  private Long remainingPerHost;

  /**
   * Counts used in last allocation
   *
   * Recorded using {@link com.tellenix.glservice.SliceAllocator#recordAllocated(long)}
   */
  private long allocated;

  /**
   * The slice the remaining count was last computed for.
   */
  private GlsFeatureSlice currentSlice;

  /*
   * Flag, set to true if limit has been hit (even if some allocation was done)
   */
  private boolean limitReached;

  public SliceAllocator(GlsClient isPreviousClient, boolean isIncremental, boolean renewOfPreviousCounts,
      boolean isAllowDuplicateClientsEnabled) {
    this.previousClient = isPreviousClient;
    this.incremental = isIncremental;
    this.renewCounts = renewOfPreviousCounts;
    this.allowDuplicateClients = isAllowDuplicateClientsEnabled;
  }

  /**
   * Compute the count that can be allocated from this slice.
   *
   * @param sliceToCheck the slice that might be allocated from
   * @param countsAvailable the maximum count available in sliceToCheck
   * @return how much of countsAvailable can be transacted
   */
  public long computeAvailable(final GlsFeatureSlice sliceToCheck, final long countsAvailable) {
    long available = countsAvailable;

    if (null == sliceToCheck.getMaxPerHost()) {
      return available;
    }

    if (!sliceToCheck.equals(currentSlice)) {
      currentSlice = sliceToCheck;
      remainingPerHost = ( sliceToCheck.getMaxPerHost() - this.allocated);

      // subtract the counts already used by the previous client for this feature, once a slice
      if (previousClient != null && ((incremental && !renewCounts) || allowDuplicateClients)) {
        remainingPerHost = Math.max(0L, remainingPerHost - previousClient
                .getUsages().stream()
                .filter(u -> u.getFeature().getFeatureName().equals(sliceToCheck.getFeatureName()))
                .mapToLong(GlsUsage::getUseCount)
                .sum());
      }
    }
    available = remainingPerHost >= countsAvailable ? countsAvailable : remainingPerHost;
    limitReached = available < countsAvailable;
    return available;
  }

  /**
   * Records the count that was allocated from count returned in computeAvailable
   *
   */
  public void recordAllocated(long countsThatCanBeAllocated) {
    if (remainingPerHost != null) {
      this.allocated = countsThatCanBeAllocated;
      remainingPerHost = Math.max(0L, remainingPerHost - allocated);
    }
  }

  /**
   * @return true if current feature has hit max counts available per host
   */
  public boolean getLimitReached() {
    return limitReached;
  }
}
