package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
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

public class UsageMerger {
  
  /**
   * keeps only those usage objects whose partitions all exist in the model result
   * 
   * @param usages List of usage records
   * @param effectivePartitions {@link ModelResult}
   * @return map of UsageRecords merged according to featureKey 
   */
  public Map<FeatureKey, UsageRecord> filterAndMerge(List<UsageRecord> usages, ModelResult effectivePartitions) {
    if (usages == null) {
      return Collections.emptyMap();
    }
    
    return usages.stream()
        .filter(usage -> effectivePartitions.getPartitionNames().containsAll(usage.getPartitionNames()))
        .collect(Collectors.toMap(UsageRecord::toFeatureKey, Function.identity(), this::mergeUsage));
  }
  
  private UsageRecord mergeUsage(UsageRecord use1, UsageRecord use2) {
    use1.setUseCount(use1.getUseCount() + use2.getUseCount());
    use1.mergeEffective(use2);
    use1.addIds(use2.getIds());
    use1.addFsliceIds(use2.getFsliceIds());
    return use1;
  }
  
  public Optional<List<FeatureEntry>> sortFeaturesDescending(List<FeatureEntry> featuresToProcess) {
  	Collections.sort(featuresToProcess, Comparator.comparing(FeatureEntry::getReturnCount).reversed());
  	return featuresToProcess.isEmpty() ? Optional.empty(): Optional.of(featuresToProcess);
  }
  
  
  /**
	 * merges the usage records that have an equal FeatureKey
	 * 
	 * @param usages list of UsageRecords, may be null
	 * @return one UsageRecord per unique FeatureKey
	 */
	public List<UsageRecord> mergeDuplicates(List<UsageRecord> usages) {
		if (usages == null) {
			return Collections.emptyList();
		}
		
		return usages.stream()
				.collect(Collectors.collectingAndThen(Collectors.toMap(
						UsageRecord::toFeatureKey, 
						Function.identity(),
						this::mergeUsage), 
						map -> new ArrayList<>(map.values())));
	}

	protected List<UsageRecord> toUsages(List<MinimalUsageInfo> usages) {
		if (usages == null) {
			return Collections.emptyList();
		}

		return usages.stream().map(UsageRecord::new)
				.collect(Collectors.toList());
	}


}
