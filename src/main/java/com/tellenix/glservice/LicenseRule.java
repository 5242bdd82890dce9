package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A rule of a licensing model: the hosts it matches, what it does with them and the partitions
 * and features it serves them.
 */
public class LicenseRule extends ConfigElement {

    @JsonProperty("matcher")
    private final ModelNodes.MatcherClause matcher;

    @JsonProperty("action")
    private final RuleAction action;

    @JsonProperty("featureSet")
    private final PartitionFeatureSet featureSet;

    /** Position of the rule in its model, from 1. */
    @JsonIgnore
    private int index;

    @JsonCreator
    public LicenseRule(@JsonProperty("matcher") ModelNodes.MatcherClause matcher,
                       @JsonProperty("action") RuleAction action,
                       @JsonProperty("featureSet") PartitionFeatureSet featureSet) {
        this.matcher = matcher;
        this.action = action;
        this.featureSet = featureSet == null ? new PartitionFeatureSet() : featureSet;
    }

    /**
     * @return the names of the partitions the rule serves; empty for no rule
     */
    public static List<String> namesOf(LicenseRule rule) {
        return rule == null ? Collections.emptyList() : rule.getFeatureNames();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ModelNodes.MatcherClause getMatcher() {
        return matcher;
    }

    public RuleAction getAction() {
        return action;
    }

    public PartitionFeatureSet getFeatureSet() {
        return featureSet;
    }

    /**
     * @return the names of the partitions the rule serves
     */
    @JsonIgnore
    public List<String> getFeatureNames() {
        return featureSet.getPartitions();
    }

    /**
     * @return the rule's position in its model
     */
    @JsonIgnore
    public String getName() {
        return String.valueOf(index);
    }

    /**
     * @return the id of the rule's matcher clause
     */
    @JsonIgnore
    public String getId() {
        return matcher.getId();
    }

    public boolean matches(HostMatchCriteria host) {
        return matcher.matches(host);
    }
}
