package com.tellenix.glservice;

import com.tellenix.lm.binary.FeatureInfo;

import java.util.Collections;
import java.util.List;

/**
 * Result of applying an instance's licensing model (its rules) to a client: the model that
 * matched, the partitions the client may draw from in order, the features the model checks out,
 * and how the request is to be served.
 */
public final class ModelResult {

    private final String modelName;
    private final String modelType;
    private final String mode;
    private final String modelKey;
    private final List<String> partitionNames;
    private final List<FeatureInfo> features;
    private final boolean successful;
    private final boolean grantable;
    private final boolean reservations;
    private final boolean incrementalReservation;
    private final boolean recomputeRequired;
    private final boolean usagesIgnored;
    private final boolean uncountedOrUncappedUsages;

    /**
     * Creates a model result.
     *
     * @param modelName name of the model that matched
     * @param modelType kind of the model
     * @param mode the request mode the model sets
     * @param modelKey key of the model in the rules cache
     * @param partitionNames the partitions the client may use, in the order they are tried
     * @param features the features the model checks out
     * @param successful true if the model could be applied
     * @param grantable true if counts may be granted
     * @param reservations true if the model serves reservations
     * @param incrementalReservation true if reservations are served incrementally
     * @param recomputeRequired true if existing usages must be computed again
     * @param usagesIgnored true if existing usages are not merged into the request
     * @param uncountedOrUncappedUsages true if the model allows uncounted or uncapped usages
     */
    public ModelResult(String modelName, String modelType, String mode, String modelKey,
                       List<String> partitionNames, List<FeatureInfo> features, boolean successful,
                       boolean grantable, boolean reservations, boolean incrementalReservation,
                       boolean recomputeRequired, boolean usagesIgnored, boolean uncountedOrUncappedUsages) {
        this.modelName = modelName;
        this.modelType = modelType;
        this.mode = mode;
        this.modelKey = modelKey;
        this.partitionNames = partitionNames == null ? Collections.emptyList()
                : Collections.unmodifiableList(partitionNames);
        this.features = features == null ? Collections.emptyList() : Collections.unmodifiableList(features);
        this.successful = successful;
        this.grantable = grantable;
        this.reservations = reservations;
        this.incrementalReservation = incrementalReservation;
        this.recomputeRequired = recomputeRequired;
        this.usagesIgnored = usagesIgnored;
        this.uncountedOrUncappedUsages = uncountedOrUncappedUsages;
    }

    /**
     * Returns the result of the named model before any rule has been applied: the name stands
     * for its type and key too; no partitions, no features, nothing granted.
     *
     * @param modelName name of the model
     * @return the result
     */
    public static ModelResult of(String modelName) {
        return new ModelResult(modelName, modelName, null, modelName, null, null,
                false, false, false, false, false, false, false);
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelType() {
        return modelType;
    }

    public String getMode() {
        return mode;
    }

    public String getModelKey() {
        return modelKey;
    }

    /**
     * @return the partitions the client may use, in the order they are tried
     */
    public List<String> getPartitionNames() {
        return partitionNames;
    }

    /**
     * @return the features the model checks out
     */
    public List<FeatureInfo> getFeatures() {
        return features;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean canGrant() {
        return grantable;
    }

    public boolean hasReservations() {
        return reservations;
    }

    public boolean isIncrementalReservation() {
        return incrementalReservation;
    }

    public boolean isRecomputeRequired() {
        return recomputeRequired;
    }

    public boolean ignoresUsages() {
        return usagesIgnored;
    }

    public boolean hasUncountedOrUncappedUsages() {
        return uncountedOrUncappedUsages;
    }
}
