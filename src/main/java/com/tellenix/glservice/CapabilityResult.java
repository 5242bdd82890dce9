package com.tellenix.glservice;

import com.tellenix.lm.binary.FeatureInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the licensing rules of a model give a host: the partitions and features it is allowed,
 * or nothing when the host is denied.
 */
public final class CapabilityResult {

    /** Name of the model whose rules were applied. */
    private final String modelName;

    /** Names of the partitions the host is allowed. */
    private final List<String> items;

    /** Features the host is allowed. */
    private final List<FeatureInfo> features;

    /** Names of all the partitions of the model. */
    private final List<String> partitionNames;

    /** Partition sizes of the model by partition name. */
    private final Map<String, Long> partitionMap;

    /** Whether the host is denied. */
    private final boolean denied;

    private CapabilityResult(String modelName, List<String> items, List<FeatureInfo> features,
            List<String> partitionNames, Map<String, Long> partitionMap, boolean denied) {
        this.denied = denied;
        this.modelName = modelName;
        this.items = items;
        this.features = features;
        this.partitionNames = partitionNames;
        this.partitionMap = partitionMap;
    }

    /**
     * A result that allows partitions and features.
     */
    public static CapabilityResult of(String modelName, List<String> items, List<FeatureInfo> features,
            List<String> partitionNames, Map<String, Long> partitionMap) {
        return new CapabilityResult(modelName, items, features, partitionNames, partitionMap, false);
    }

    /**
     * A result that allows nothing: the host is denied.
     */
    public static CapabilityResult of(String modelName, List<String> partitionNames, Map<String, Long> partitionMap) {
        return new CapabilityResult(modelName, Collections.emptyList(), Collections.emptyList(),
                partitionNames, partitionMap, true);
    }

    public List<String> getItems() {
        return items;
    }

    public List<FeatureInfo> getFeatures() {
        return features;
    }

    public boolean isDenied() {
        return denied;
    }
}
