/*
 * Pairs a feature key (name and version, held in the FeatureKey superclass) with a count. A record
 * can be built from an existing key or copied from a reservation entry. Equality and hashing both
 * include the count, so two records for the same feature are equal only when their counts match.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.types.FeatureKey;

import java.util.Objects;

public class FeatureCountRecord extends FeatureKey
		implements FeatureCounts {
	
	private long featureCount;
	
	public FeatureCountRecord(FeatureKey fKey, long featureCount) {
		super(fKey.fName, fKey.fVersion);
		this.featureCount = featureCount;
	}
	
	public FeatureCountRecord(GlsReservationEntry re) {
		super(re.getFeatureName(), re.getFeatureVersion());
		this.featureCount = re.getFeatureCount();
	}
	
	@Override
	public long getFeatureCount() {
		return this.featureCount;
	}

	/**
	 * The count is part of hashCode, so changing it on a record already stored in a hash-based
	 * collection leaves it under the wrong bucket.
	 */
	public void setFeatureCount(long featureCount) { 
		this.featureCount = featureCount;
	}



	@Override
	public String getFeatureName() {
		return fName;
	}

	@Override
	public String getFeatureVersion() {
		return fVersion;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fName, fVersion, featureCount);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof FeatureCountRecord) {
			FeatureCountRecord other = (FeatureCountRecord) obj;
			// Example: two records for the same name and version with counts 3 and 5 pass
			// super.equals but fail the count check, so equals returns false.
			return super.equals(other) && Objects.equals(featureCount, other.featureCount);
		}
		return false;
	}



}
