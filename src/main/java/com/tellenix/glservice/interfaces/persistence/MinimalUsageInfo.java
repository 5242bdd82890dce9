/*
 * Reduced view of a usage with its counts, its id and its feature slice's id, names, partition and
 * orphaned flag. The default methods repeat the slice values under the getFeature_ and
 * getFslice_partition_name names, so code written against those names gets the same data.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.request.GlsRequest;

/**
 * Minimal set of usage data.
 */
public interface MinimalUsageInfo {
	String getFslice_featureName();
	String getFslice_featureVersion();
	long getUseCount();
	long getReservedCount();
	Long getId();
	Long getFslice_Id();
	String getFslice_partitionName();
	boolean getFslice_orphaned();
	void selectorAdjust(final GlsRequest requestor);
	boolean appearsInRejectedSlice();
	
	default boolean getFeature_orphaned() {
		return getFslice_orphaned() ;
	}

	default String getFeature_featureName() {
		return getFslice_featureName();
	}
	
	default String getFeature_featureVersion() {
		return getFslice_featureVersion();
	}
	
	default String getFslice_partition_name() {
		return getFslice_partitionName();
	}
	
}
