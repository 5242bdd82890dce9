package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.PartitionSource;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.glservice.types.ValueMatcher;
import com.tellenix.lm.binary.HostId;

import java.util.List;

/**
 * newBuilder gives a Builder tied to one server instance; it collects partitions and the feature
 * counts each partition takes, and returns their PartitionSpecs.
 */
public interface GlsPartitionCollectionBuilder {

    public static interface Builder {

        public Builder addPartition(final String name, final HostId hostid);

        public Builder addFeature(final String fName, final String fVersion, final long amount, final String requested, final ValueMatcher<String> vsMatch, final Long maxPerHost);

        public Builder addFeaturePercentage(final String fName, final String fVersion, final int percentage, final String requested, final ValueMatcher<String> vsMatch, final Long maxPerHost);

        public List<PartitionSpec> build(PartitionSource source);
    }
    
    public Builder newBuilder(GlsServerInstance instance);
    
}
