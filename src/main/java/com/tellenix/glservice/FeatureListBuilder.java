/*
 * Turns desired FeatureInfo entries into an ordered FeatureResult list. Entries with a negative
 * count come first, one result each. Next come positive, non-partial entries merged into one
 * result per name and version, then positive partial entries one each. Zero-count entries are
 * dropped, because the signum group 0 is never read. The finished list is written to the trace
 * log.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.FeatureResult;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FeatureListBuilder {
	/**
	 * Format string passed to fmtTrace in logFeatures.
	 */
	private static final String LOG_TAG;

	// decodes the trace format
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 7) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 36;
					break;
				case 4:
					key = 88;
					break;
				case 5:
					key = 109;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ (105 ^ key));
			i++;
		} while (i < chars.length);
		LOG_TAG = new String(chars).intern();
	}

	/**
	 * Only static members; not instantiable.
	 */
	private FeatureListBuilder() {
	}

	public static List<FeatureResult> buildFeatures(final List<FeatureInfo> desiredFeatures) {
		final Map<Integer, List<FeatureInfo>> longCounts = groupByLongCount(desiredFeatures);
		final List<FeatureInfo> posLongCountFeatures = longCounts.getOrDefault(1, Collections.emptyList());
		final List<FeatureInfo> negLongCountFeatures = longCounts.getOrDefault(-1, Collections.emptyList());
		// partitioningBy always yields both the true and false keys, so lastPart and noPart are
		// never null, only possibly empty.
		final Map<Boolean, List<FeatureInfo>> partial =
				posLongCountFeatures.stream().collect(Collectors.partitioningBy(FeatureInfo::getPartial));
		final List<FeatureInfo> lastPart = partial.get(true);
		final List<FeatureInfo> noPart = partial.get(false);
		final List<FeatureResult> result = new ArrayList<>();
		negLongCountFeatures.stream().map(FeatureRequest::new).forEachOrdered(result::add);
		final Map<String, Map<String, FeatureRequest>> groupByNameAndVersion = groupByNameAndVersion(noPart);
		// The merged groups come from ConcurrentHashMap values, whose iteration order is not
		// insertion order.
		groupByNameAndVersion.values().stream().map(Map::values).forEachOrdered(result::addAll);
		lastPart.stream().map(FeatureRequest::new).forEachOrdered(result::add);
		logFeatures(result);
		return result;
	}

	private static Map<Integer, List<FeatureInfo>> groupByLongCount(List<FeatureInfo> list) {
		// Keys are Long.signum results, so only -1, 0 and 1 can appear, and a sign with no entries
		// has no key at all.
		return list.stream().collect(Collectors.groupingBy(f -> Long.signum(f.getLongCount())));
	}

	private static Map<String, Map<String, FeatureRequest>> groupByNameAndVersion(List<FeatureInfo> list) {
		Map<String, Map<String, FeatureRequest>> result = new ConcurrentHashMap<>();
		int flag = FeatureUtils.getFlag();
		Iterator<FeatureInfo> it0 = list.iterator();
		while (it0.hasNext()) {
			FeatureInfo f = it0.next();
			if (flag == 0) {
				Map<String, FeatureRequest> map =
						result.computeIfAbsent(f.getName(), k -> new ConcurrentHashMap<String, FeatureRequest>());
				// Merging into an existing entry before computeIfAbsent matters: in the reverse
				// order a new FeatureRequest built from f would then have f merged into it a
				// second time.
				map.computeIfPresent(f.getVersion(), (k, v) -> v.merge(f));
				map.computeIfAbsent(f.getVersion(), k -> new FeatureRequest(f));
				continue;
			}
			break;
		}
		return result;
	}

	private static void logFeatures(List<FeatureResult> result) {
		if (LogHolder.LOG.isTraceEnabled()) {
			LogHolder.LOG.fmtTrace(LOG_TAG, new Object[]{Arrays.toString(result.toArray())});
		}
	}

}
