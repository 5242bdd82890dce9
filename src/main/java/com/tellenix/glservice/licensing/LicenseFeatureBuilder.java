package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.DesiredLicense;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Collects, collapses partial features and summarises data from a list of
 * FeatureInfo objects. Doing so prevents overwriting multiple requests for the
 * same feature.
 *
 */
public class LicenseFeatureBuilder {

  private static final String traceFormat;

  static {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 107;
          break;
        case 1:
          mask = 111;
          break;
        case 2:
          mask = 104;
          break;
        case 3:
          mask = 52;
          break;
        case 4:
          mask = 62;
          break;
        case 5:
          mask = 107;
          break;
        default:
          mask = 73;
          break;
      }
      chars[i] = (char) (chars[i] ^ (55 ^ mask));
    }
    traceFormat = new String(chars).intern();
  }

  private LicenseFeatureBuilder() {
  }

  /**
   * Create a list of features from FeatureInfo. Features requested with
   * negative counts come first, then the non-partial features requested with
   * positive counts, then the partial features requested with positive counts.
   * Features requested with a zero count are left out.
   *
   * @param desiredFeatures FeatureInfo objects describing each feature
   * @return ordered list of features. Note it may be shorter than the source
   * data as duplicate non-partial requests are collapsed
   */
  public static List<DesiredLicense> buildFeatures(final List<FeatureInfo> desiredFeatures) {
    // Split features into positive and negative counts
    Map<Integer, List<FeatureInfo>> groupedBySign = groupByLongCountSign(desiredFeatures);
    List<FeatureInfo> positiveCounts = groupedBySign.getOrDefault(1, Collections.emptyList());
    List<FeatureInfo> negativeCounts = groupedBySign.getOrDefault(-1, Collections.emptyList());

    // Partition the positive-count requests into partial and non-partial ones.
    Map<Boolean, List<FeatureInfo>> nonNegPartitioned = positiveCounts.stream().collect(Collectors.partitioningBy(FeatureInfo::getPartial));

    List<FeatureInfo> nonNegPartial = nonNegPartitioned.get(true);
    List<FeatureInfo> nonNegNonPartial = nonNegPartitioned.get(false);

    List<DesiredLicense> matchedFeatures = new ArrayList<>();

    // Add all the features requested with negative counts
    negativeCounts.stream().map(LicensedFeature::new).forEachOrdered(matchedFeatures::add);

    // Then add the non-partial features, merging requests for the same name and version
    groupByNameAndVersion(nonNegNonPartial).values().stream().map(Map::values).forEachOrdered(matchedFeatures::addAll);

    // Add all the remaining partial features
    nonNegPartial.stream().map(LicensedFeature::new).forEachOrdered(matchedFeatures::add);

    traceFeatures(matchedFeatures);

    return matchedFeatures;
  }

  /**
   * Group the requests by the sign of their feature count.
   *
   * @param infos FeatureInfo objects describing each feature
   * @return Nested key/values:
   * sign of feature count (-1, 0 or 1)
   * list of FeatureInfo objects for each
   */
  private static Map<Integer, List<FeatureInfo>> groupByLongCountSign(final List<FeatureInfo> infos) {
    return infos.stream().collect(Collectors.groupingBy((final FeatureInfo f) -> Long.signum(f.getLongCount())));
  }

  /**
   * Wrap a map to give feature name, and features with that name at each
   * version requested:
   *
   * @param infos FeatureInfo objects describing each feature
   * @return Nested key/values:
   * name
   * version
   * LicensedFeature
   */
  private static Map<String, Map<String, LicensedFeature>> groupByNameAndVersion(final List<FeatureInfo> infos) {

    Map<String, Map<String, LicensedFeature>> byName = new ConcurrentHashMap<>();

    for (FeatureInfo f : infos) {
      // Make a new version map if name not present yet
      Map<String, LicensedFeature> versions = byName.computeIfAbsent(f.getName(), (String k) -> new ConcurrentHashMap<>());
      // Merge into an existing feature of this version
      versions.computeIfPresent(f.getVersion(), (String k, LicensedFeature v) -> v.merge(f));
      // Else add a new feature
      versions.computeIfAbsent(f.getVersion(), (String k) -> new LicensedFeature(f));
    }

    return byName;
  }

  /**
   * Trace the resulting list of features.
   *
   * @param features features to trace
   */
  private static void traceFeatures(final List<DesiredLicense> features) {
    if (CapabilityRequestDispatcherImplementation.LOGGER.isTraceEnabled()) {
      CapabilityRequestDispatcherImplementation.LOGGER.fmtTrace(traceFormat, Arrays.toString(features.toArray()));
    }
  }

}
