/*
 * Allocation contract that FeatureAllocator implements: build pending entries from usages, match
 * requests against them, and report the allocated results.
 */
package com.tellenix.glservice;

import java.util.List;
import java.util.Optional;

public interface FeatureSource {

	Optional<List<FeatureRequest2>> getAllocatedFeatures();

	List<FeatureRequest2> allocate(List<FeatureUsage> featureUsages);

	Optional<List<FeatureRequest2>> allocateRequested(List<FeatureRequest2> request);

	void setPartitionFeatures(List<FeatureRequest2> partitionParms);

}
