package com.tellenix.glservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The partitions a licensing model defines, in the order of the script.
 */
public class PartitionList extends ConfigElement {

    private final List<Partition> partitions = new ArrayList<>();

    public PartitionList() {
    }

    public List<Partition> getPartitions() {
        return partitions;
    }
}
