package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A partition that a licensing model defines: its name and the features it takes.
 */
public class Partition extends ConfigElement {

    private final String name;

    private final List<FeatureSpec> entries;

    @JsonCreator
    public Partition(@JsonProperty("name") String name, @JsonProperty("entries") List<FeatureSpec> entries) {
        this.name = name;
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    public String getName() {
        return name;
    }

    public List<FeatureSpec> getEntries() {
        return entries;
    }
}
