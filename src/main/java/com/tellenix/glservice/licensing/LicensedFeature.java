package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.DesiredLicense;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Representation of a feature in a request or response.
 * <p>
 * This class is meant to be modified in place or copied, not fixed in an immutable way.
 */
public class LicensedFeature implements DesiredLicense {
	private final String name;
	private final String version;
	private final List<Long> counts = new ArrayList<>();
	private long count;
	private Dictionary dictionary;
	private boolean partial;
	private boolean requested;
	/** Text used by assertions and {@link #toString()}, decoded once when the class is loaded. */
	private static final String[] TEXT;

	static {
		final String[] decoded = new String[8];
		int next = 0;
		String encoded = "";
		int chunkLength = 8;
		int key = 18;
		boolean lastPart = false;
		int pos = 0;
		if (!encoded.isEmpty())
		while (true) {
			final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				final int mask;
				switch (n % 7) {
					case 0:
						mask = 2;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 6;
						break;
					case 3:
						mask = 111;
						break;
					case 4:
						mask = 119;
						break;
					case 5:
						mask = 19;
						break;
					default:
						mask = 51;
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
				chunkLength = 10;
				key = 45;
				pos = 0;
			}
		}
		TEXT = decoded;
	}

	/**
	 * Create instance from the fields of the feature info.
	 * @param fi source feature info
	 */
	public LicensedFeature(FeatureInfo fi) {
		this(fi.getName(), fi.getVersion(), fi.getLongCount(), fi.getPartial());
	}

	public LicensedFeature(String name, String version, long count) {
		this(name, version, count, false);
	}

	/**
	 * Modified version of the constructor adds a partial indicator.
	 * @param name feature name
	 * @param version feature version
	 * @param count initial count, also stored as the first entry of the counts
	 * @param partial whether the feature is only partially available
	 */
	public LicensedFeature(String name, String version, long count, boolean partial) {
		this.name = name;
		this.version = version;
		this.count = count;
		this.partial = partial;
		this.counts.add(count);
	}

	/**
	 * Add the count of a feature with the same name and version to this record.
	 *
	 * @param fi feature info with a positive count
	 * @return <var>this</var> for convenience
	 */
	public LicensedFeature merge(FeatureInfo fi) {
		assert fi.getName().equals(this.name) : TEXT[4];
		assert fi.getVersion().equals(this.version) : TEXT[7];
		final long availableCount = fi.getLongCount();
		assert availableCount > 0 : TEXT[5];
		this.counts.add(availableCount);
		return this;
	}

	/**
	 * @return name set in the constructor
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFeatureName() {
		return name;
	}

	/**
	 * Getter for the field set in the constructor
	 * @return version set in the constructor
	 */
	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * @return the counts.  The constructor adds a single value, and {@link #merge(FeatureInfo)} adds subsequent
	 * counts to it
	 */
	@Override
	public List<Long> getCounts() {
		return counts;
	}

	/**
	 * @return the internal count
	 */
	@Override
	public long getCount() { return this.count; }

	public void setCount(long count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return TEXT[1] + name +
				TEXT[6] + version +
				TEXT[2] + Arrays.toString(counts.toArray()) +
				TEXT[0] + count +
				TEXT[3] + partial +
				"";
	}

	/**
	 * @return <code>null</code> unless set
	 */
	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @param dict dictionary to attach to this feature
	 */
	public void setDictionary(Dictionary dict) {
		this.dictionary = dict;
	}

	@Override
	public boolean isPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}

	@Override
	public boolean isRequested() {
		return requested;
	}

	@Override
	public void setRequested(boolean requested) {
		this.requested = requested;
	}

	/**
	 * Reconcile the desired features against the existing ones.  Features with a positive count are appended to the
	 * existing list; the others consume count from matching existing features, and the outcome is told about
	 * features that are missing or only partly covered.
	 *
	 * @param existingFeatures current response list that may be updated in place
	 * @param desiredFeatures adjusted features from feature slices or some other source
	 * @param outcome receives the missing and partly covered features
	 */
	public static void reconcile(List<FeatureInfo> existingFeatures, List<FeatureInfo> desiredFeatures,
								 LicensingOutcome outcome) {
		if(null == existingFeatures || null == desiredFeatures || null == outcome){
			return;
		}
		// this orders feature infos by name/version
		Collections.sort(existingFeatures, (i, j) -> {
			int result = i.getName().compareTo(j.getName());
			return 0 == result ?
					Feature.compareVersions(i.getVersion(), j.getVersion()) : result;
		});
		// Collected here and appended after the loop so they are not matched against below
		final List<FeatureInfo> remnantFeatures = new ArrayList<>();
		for(FeatureInfo info : desiredFeatures){
			if(info.getLongCount() > 0) {
				remnantFeatures.add(info);
				continue;
			}
			final List<FeatureInfo> adjustedFeatures = existingFeatures;
			long desiredCapacity = Math.abs(info.getLongCount());
			boolean isSatisfied = false;

			for(FeatureInfo candidate : adjustedFeatures){
				if(info.getName().compareTo(candidate.getName()) == 0
						&& candidate.getLongCount() > 0
						&& Feature.compareVersions(info.getVersion(), candidate.getVersion()) <= 0){
					isSatisfied = true;
					final long reservedCount = Math.min(desiredCapacity, candidate.getLongCount());
					candidate.setCount(candidate.getLongCount() - reservedCount);
					desiredCapacity -= reservedCount;
					if(desiredCapacity == 0){
						break;
					}
				}
			}	// Candidate loop

			if(!isSatisfied) {
				outcome.addMissingFeature(info.getName(), info.getVersion());
			} else if(desiredCapacity > 0){
				final long requested = Math.abs(info.getLongCount());
				outcome.addPartialFeature(info.getName(), info.getVersion(), requested, requested - desiredCapacity);
			}
		}
		existingFeatures.addAll(remnantFeatures);
	}
}
