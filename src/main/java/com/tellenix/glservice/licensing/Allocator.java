/*
 * Declares the steps of a license allocator: load features, filter requests, grant from usages,
 * reconcile requests against usages, and allocate.
 */
package com.tellenix.glservice.licensing;

import java.util.List;
import java.util.Optional;

public interface Allocator
{
	void setFeatures (List<FeatureEntry> value);
	List<FeatureEntry> checkRequested (List<FeatureEntry> requestedFeatures);
	List<FeatureEntry> grantFromUsages (List<UsageRecord> usages);
	Optional<List<FeatureEntry>> reconcile (List<FeatureEntry> requestedFeatures);
	Optional<List<FeatureEntry>> allocate ();
}
