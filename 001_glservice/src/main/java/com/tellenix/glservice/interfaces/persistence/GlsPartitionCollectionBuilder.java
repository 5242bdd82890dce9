package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.PartitionBuilderConfigurer;
import com.tellenix.glservice.types.FeatureSet;
import com.tellenix.glservice.types.ValueOption;
import com.tellenix.lm.binary.HostId;

import java.util.List;

/**
 * forInstance gives a Builder tied to one server instance; it collects a host id and partitions
 * and returns FeatureSets.
 */
public interface GlsPartitionCollectionBuilder {

    public static interface Builder {

        public Builder withHostidString(String hostidString);

        public Builder withHostid(final String hostidType, final HostId hostid);

        public Builder addPartition(final String name, final String featureId, final long quantity, final String version, final ValueOption<String> expirationDate, final Long usageUnits);

        public Builder addPartition(final String name, final String featureId, final int quantity, final String version, final ValueOption<String> expirationDate, final Long usageUnits);

        public List<FeatureSet> build();

        public List<FeatureSet> buildFiltered(PartitionBuilderConfigurer configurer);
    }
    
    public Builder forInstance(GlsServerInstance instance);
    
}
