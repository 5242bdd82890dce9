/*
 * Holds the partition names of a configuration element as a list that Jackson reads and writes,
 * and prints them after a fixed prefix.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list containing one or more Partition names.
 */
public class PartitionNameList extends ConfigElement {
    /**
     * Starts as an empty list, so an instance built with the no-argument constructor has a usable
     * list; a setter or constructor call can still replace it with null.
     */
    @JsonProperty
    private List<String> partitionNames = new ArrayList<>();
    private static final String PREFIX;

    // Decodes the toString prefix.
    static {
        char[] chars = "".toCharArray();
        int[] mask = { 116, 25, 46, 77, 28, 3, 75 };
        for ( int j = 0; j < chars.length; j++ ) {
            chars[ j ] = (char) (chars[ j ] ^ (93 ^ mask[ j % 7 ]));
        }
        PREFIX = new String( chars ).intern();
    }


    public PartitionNameList() { }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * here; a null argument leaves the field null.
     */
    protected PartitionNameList(@JsonProperty("partitionName") final List<String> partitionNames) {
        this.partitionNames = partitionNames;
    }

    public List<String> getPartitionNames() {
        return partitionNames;
    }

    public void setPartitionNames(final List<String> partitionNames) {
        this.partitionNames = partitionNames;
    }

    @Override
    public String toString() {
        // The list is rendered through its own toString, placed between the prefix and a closing
        // quote and brace.
        return PREFIX + partitionNames + '\'' +
                '}';
    }
}
