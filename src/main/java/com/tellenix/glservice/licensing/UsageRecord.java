package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.types.FeatureKey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Record class representing a set of usage information records that are deemed to match for the purpose of recording
 * consumed license features.
 */
public class UsageRecord {
	private final List<Long> ids = new ArrayList<>();
	private final String featureName;
	private final String featureVersion;
	private long useCount;
	private long reservedCount;
	/** The count of <em>committed</em> usage; basically, this is zero for entries from a rejected feature slice. */
	private long effectiveCount;
	private final Set<Long> fsliceIds = new LinkedHashSet<>();
	private final Set<String> partitionNames = new LinkedHashSet<>();
	private boolean orphaned;
	/** Text used by {@link #toString()}, decoded once when the class is loaded. */
	private static final String[] TEXT;

	static {
		final String[] decoded = new String[8];
		int next = 0;
		String encoded = "";
		int chunkLength = 18;
		int key = 100;
		boolean lastPart = false;
		int pos = 0;
		if (!encoded.isEmpty())
		while (true) {
			final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				final int mask;
				switch (n % 7) {
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 101;
						break;
					case 2:
						mask = 20;
						break;
					case 3:
						mask = 82;
						break;
					case 4:
						mask = 58;
						break;
					case 5:
						mask = 110;
						break;
					default:
						mask = 81;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[next++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encoded.length()) {
				// each further chunk is prefixed by its length
				chunkLength = encoded.charAt(pos);
				pos++;
			} else if (lastPart) {
				break;
			} else {
				lastPart = true;
				encoded = "";
				chunkLength = 11;
				key = 49;
				pos = 0;
			}
		}
		TEXT = decoded;
	}

	/**
	 * Take the first record for the feature key.
	 * @param usage a usage record
	 */
	public UsageRecord(MinimalUsageInfo usage) {
		this.featureName = usage.getFeature_featureName();
		this.featureVersion = usage.getFeature_featureVersion();
		this.useCount = usage.getUseCount();
		this.reservedCount = usage.getReservedCount();
		this.ids.add(usage.getId());
		this.fsliceIds.add(usage.getFslice_Id());
		this.partitionNames.add(usage.getFslice_partition_name());
		this.effectiveCount = (usage.appearsInRejectedSlice() ? 0L : this.useCount);
		this.orphaned = usage.getFeature_orphaned();
	}

	/**
	 * Compares all the fields of the type.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UsageRecord that = (UsageRecord) o;
		return useCount == that.useCount
				&& reservedCount == that.reservedCount
				&& effectiveCount == that.effectiveCount
				&& orphaned == that.orphaned
				&& Objects.equals(ids, that.ids)
				&& Objects.equals(featureName, that.featureName)
				&& Objects.equals(featureVersion, that.featureVersion)
				&& Objects.equals(fsliceIds, that.fsliceIds)
				&& Objects.equals(partitionNames, that.partitionNames);
	}

	/**
	 * Hashes the same fields as {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(ids, featureName, featureVersion, useCount, effectiveCount, fsliceIds,
				partitionNames, reservedCount, orphaned);
	}

	public Set<Long> getFsliceIds() {
		return fsliceIds;
	}
	public List<Long> getIds() {
		return ids;
	}
	public String getFeatureName() {
		return featureName;
	}
	public String getFeatureVersion() {
		return featureVersion;
	}
	public long getUseCount() {
		return useCount;
	}
	public long getReservedCount() {
		return reservedCount;
	}
	public long getEffectiveCount() {
		return effectiveCount;
	}

	/**
	 * Reset the use count of this record.
	 * @param count new use count
	 */
	public void setUseCount(long count) {
		this.useCount = count;
	}

	/**
	 * Add the <em>effective</em> usage of the feature record to <em>this</em> one.
	 * @param otherRecord a record to pull stats from
	 */
	public void mergeEffective(UsageRecord otherRecord) {
		this.effectiveCount += otherRecord.getEffectiveCount();
	}

	/**
	 * @return a <code>new</code> feature key based on this record
	 */
	public FeatureKey toFeatureKey() {
		return new FeatureKey(this.featureName, this.featureVersion);
	}

	void addIds(List<Long> otherIds) {
		this.ids.addAll(otherIds);
	}

	void addFsliceIds(Set<Long> otherFsliceIds) {
		this.fsliceIds.addAll(otherFsliceIds);
	}

	public Set<String> getPartitionNames() {
		return partitionNames;
	}

	public boolean isOrphaned() {
		return orphaned;
	}

	@Override
	public String toString() {
		return TEXT[2] + ids +
				TEXT[1] + featureName + '\'' +
				TEXT[3] + featureVersion + '\'' +
				TEXT[7] + useCount +
				TEXT[4] + effectiveCount +
				TEXT[6] + fsliceIds +
				TEXT[5] + partitionNames +
				TEXT[0] + orphaned +
				'}';
	}
}
