/*
 * Collects partition specs for one server instance. addPartition starts a new spec and makes it
 * current, and the addFeature methods attach features to whichever spec is current, so an
 * addPartition call must come before any feature. Percentage features become absolute amounts
 * through aggregated totals of the normal features loaded at construction. build hands the builder
 * to a PartitionSource, which drives these calls, and returns the accumulated list.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.PartitionSource;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.ValueMatcher;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.List;

public class PartitionSpecBuilder$PartitionSpecBuilderImpl implements GlsPartitionCollectionBuilder.Builder {
    private final GlsServerInstance instance;
    /**
     * Built once in the constructor from the normal features that DbService returns for the
     * instance; every percentage conversion reads from it.
     */
    private final AggregatedFeatures aggregatedFeatures;
    private final List<PartitionSpec> partitions;
    /**
     * Null until the first addPartition; after that, features always go to the most recently added
     * spec.
     */
    private PartitionSpec currentSpec;
    private static final String[] messages;

    // Decodes the obfuscated error messages.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = '\u001f';
        int position = -1;
        while (true) {
            position++;
            // Stops before the substring would run past the end of data.
            if (position + partLength > dataLength) break;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                // The key is 72 ^ mask, giving 72 ^ 68 = 12 at index 0.
                chars[index] = (char) (chars[index] ^ (72 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    public PartitionSpecBuilder$PartitionSpecBuilderImpl(final GlsServerInstance instance, final DbService dbService) {
        this.partitions = new ArrayList<PartitionSpec>();
        this.currentSpec = null;
        this.instance = instance;
        // Loads features here, so constructing a builder queries DbService exactly once.
        this.aggregatedFeatures = new AggregatedFeatures(instance, dbService.getFeatures(instance, FeatureKind.NORMAL_FEATURE));
    }

    public GlsPartitionCollectionBuilder.Builder addPartition(final String name) {
        // Each call appends a new spec, and names are not checked here, so two specs with the same
        // name both end up in the list.
        this.currentSpec = new PartitionSpec(name);
        this.partitions.add(this.currentSpec);
        return this;
    }

    public GlsPartitionCollectionBuilder.Builder addPartition(final String name, final HostId hostid) {
        this.currentSpec = new PartitionSpec(name, hostid);
        this.partitions.add(this.currentSpec);
        return this;
    }

    public GlsPartitionCollectionBuilder.Builder addFeature(final String fName, final String fVersion, final long amount, final String requested, final ValueMatcher<String> vsMatch, final Long maxPerHost) {
        try {
            // Calling this before any addPartition throws IllegalStateException with message 1;
            // the catch rethrows the same exception unchanged through passThrough.
            if (this.currentSpec == null) {
                throw new IllegalStateException(PartitionSpecBuilder$PartitionSpecBuilderImpl.messages[1]);
            }
        }
        catch (IllegalStateException illegalStateException) {
            throw PartitionSpecBuilder$PartitionSpecBuilderImpl.passThrough(illegalStateException);
        }
        // amount and the remaining arguments go to the current spec as given.
        this.currentSpec.addFeature(fName, fVersion, amount, requested, vsMatch, maxPerHost);
        return this;
    }

    public GlsPartitionCollectionBuilder.Builder addFeaturePercentage(final String fName, final String fVersion, final int percentage, final String requested, final ValueMatcher<String> vsMatch, final Long maxPerHost) {
        try {
            // Checks for a current spec before the percentage lookup, so a missing partition fails
            // without reading the aggregated totals; it uses message 0, not addFeature's message.
            if (this.currentSpec == null) {
                throw new IllegalStateException(PartitionSpecBuilder$PartitionSpecBuilderImpl.messages[0]);
            }
        }
        catch (IllegalStateException illegalStateException) {
            throw PartitionSpecBuilder$PartitionSpecBuilderImpl.passThrough(illegalStateException);
        }
        // getAggregatedCount turns the percentage into an absolute amount for that name and
        // version, and addFeature then repeats the null check.
        return this.addFeature(fName, fVersion, this.aggregatedFeatures.getAggregatedCount(fName, fVersion, percentage), requested, vsMatch, maxPerHost);
    }

    public List<PartitionSpec> getPartitions() {
        // Returns the live list, so callers see any partitions added later.
        return this.partitions;
    }

    @Override
    public List<PartitionSpec> build(final PartitionSource source) {
        // populate receives this builder to make its addPartition and addFeature calls; if it adds
        // partitions on each call, a second build appends them to the same list.
        source.populate(this);
        return this.partitions;
    }

    private static IllegalStateException passThrough(final IllegalStateException e) {
        // Returns its argument unchanged.
        return e;
    }
}
