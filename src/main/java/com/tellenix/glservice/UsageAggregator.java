package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.types.FeatureKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Aggregates (merges) FeatureUsage objects that refer to the same feature key.
 */
public class UsageAggregator {


  /**
   * Converts FeatureUsage list to a map by FeatureKey.
   * <p>
   * Only usages whose required keys are all contained in the model result are kept;
   * usages with the same key are merged.
   *
   * @param usages - List of Usages to convert
   * @param modelResult - ModelResult
   * @return Map<FeatureKey, FeatureUsage>
   */
  public Map<FeatureKey, FeatureUsage> mapUsagesByFeature(List<FeatureUsage> usages, ModelResult modelResult) {

    if (usages == null) return Collections.emptyMap();

    return usages.stream()
            .filter(u -> modelResult.getAvailableKeys().containsAll(u.getRequiredKeys()))
            .collect(Collectors.toMap
                    (
                            u->u.getFeatureKey(),
                            Function.identity(),
                            (u1, u2) -> mergeUsages(u1, u2)
                    ));
  }

  private FeatureUsage mergeUsages(FeatureUsage feature1, FeatureUsage feature2) {
    //merge feature2 into feature1: first the cumulative use count
    feature1.setUseCount(feature1.getUseCount() + feature2.getUseCount());
    //then the remaining data of feature2
    feature1.merge(feature2);
    feature1.merge(feature2.getRanges());
    feature1.merge(feature2.getOffsets());
    return feature1;
  }

  public Optional<List<FeatureRequest2>> sortedFeatures(List<FeatureRequest2> featuresToProcess) {
    featuresToProcess.sort(Comparator.comparing(FeatureRequest2::getPriority).reversed());
    return featuresToProcess.isEmpty()? Optional.empty(): Optional.of(featuresToProcess);
  }

  public List<FeatureUsage> mergedUsages(List<FeatureUsage> usages) {
    if (usages == null) {
      return Collections.emptyList();
    }
    return usages.stream()
            .collect(
                    Collectors.collectingAndThen(
                            Collectors.toMap(FeatureUsage::getFeatureKey, Function.identity(), this::mergeUsages),
                            map -> new ArrayList<>(map.values())
                    )
            );
  }

  protected List<FeatureUsage> toUsages(List<MinimalUsageInfo> minimalUsageInfos, boolean withOffset) {
    if (minimalUsageInfos == null) {
      return Collections.emptyList();
    }
    return minimalUsageInfos.stream()
            .map(mui -> new FeatureUsage(mui, withOffset))
            .collect(Collectors.toList());
  }

}
