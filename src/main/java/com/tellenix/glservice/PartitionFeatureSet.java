package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Encapsulates a set of partitions and feature definitions.
 * Used to represent the list of features associated with a rule.
 */
public class PartitionFeatureSet extends ConfigElement {
    /**
     * List of partition names.
     */
    @JsonProperty("partitions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> partitions = new ArrayList<>();

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("featureInfos")
    List<FeatureSpec> featureInfos = new ArrayList<>();

    /**
     * Feature descriptors, names and version + counts.
     */
    @JsonIgnore
    private List<FeatureInfo> desiredFeatures = new ArrayList<>();

    /**
     * Indicates whether the set has cached features.
     * Set once the desired features have been assigned
     * through {@link #setDesiredFeatures(List)}.
     */
    @JsonIgnore
    private boolean cacheIsActive = false;

    public PartitionFeatureSet() { }

    public PartitionFeatureSet( List<String> partitions, List<FeatureSpec> featd ) {
        if ( partitions.contains( MSG[ 0 ] ) ) {
            throw new IllegalArgumentException(MSG[ 2 ]);
        }
        this.setPartitions( partitions );
        this.setFeatureInfos( featd );
    }
    /**
     * Returns the partition name node.
     *
     * @return the name of the partitions to query
     */
    public List<String> getPartitions() {
        return this.partitions;
    }

    public void setPartitions( final List<String> partitions ) {
        this.partitions = partitions;
    }

    /**
     * Returns the collection of feature information.
     * @return the feature information
     */
    public List<FeatureSpec> getFeatureInfos() {
        return this.featureInfos;
    }

    public void setFeatureInfos( List<FeatureSpec> featd ) {
        this.featureInfos = featd;
        this.desiredFeatures = this.featureInfos.stream()
                .map( fi -> new FeatureInfo( fi.getFeatureName(), fi.getVersion().toString(), fi.getCountLimit().getCount() )  )
                .collect( Collectors.toList() );
        this.desiredFeatures.forEach( fi -> fi.setPartial( true ) );
    }

    /**
     * Returns the desired list of features.
     * @return the desired feature list
     */
    @JsonIgnore
    public List<FeatureInfo> getDesiredFeatures() {
        return this.desiredFeatures;
    }

    /**
     * Allows the desired feature list to be set.
     * @param finfos   desired features
     */
    @JsonIgnore
    public void setDesiredFeatures( List<FeatureInfo> finfos ) {
        this.desiredFeatures = finfos;
        this.cacheIsActive = true;
    }

    /**
     * Returns the state of the cache.
     *
     * <p>This method examines both the "cacheActive" flag and the state of
     * the feature cache.</p>
     * @return   true if the cache is active or desiredFeatures is not empty
     */
    public boolean hasCachedFeatures() {
        return cacheIsActive || !desiredFeatures.isEmpty();
    }

    /**
     * Clears the desired features.
     */
    public void clearCachedFeatures() {
        desiredFeatures.clear();
        cacheIsActive = false;
    }

    /**
     * Indicates whether there is at least one associated partition.
     * @return   true if there are associated partitions
     */
    public boolean hasPartitions() {
        return !partitions.isEmpty();
    }
    @Override
    public String toString() {
        return MSG[ 1 ] + this.partitions +
                MSG[ 3 ] + this.featureInfos +
                '}';
    }
    private static final String[] MSG;

    // Decodes the message table from its packed, length-prefixed blocks.
    static {
        String[] decoded = new String[ 4 ];
        int count = 0;
        String[] packed = { "", "" };
        int[] keys = { 81, 96 };
        char[] firstLengths = { '\u0007', '4' };
        int[] mask = { 101, 67, 36, 63, 26, 78, 104 };
        for ( int block = 0; block < packed.length; block++ ) {
            String source = packed[ block ];
            char length = firstLengths[ block ];
            int pos = 0;
            while ( true ) {
                if ( source.isEmpty() ) break;
                char[] chars = source.substring( pos, pos + length ).toCharArray();
                for ( int j = 0; j < chars.length; j++ ) {
                    chars[ j ] = (char) (chars[ j ] ^ (keys[ block ] ^ mask[ j % 7 ]));
                }
                decoded[ count++ ] = new String( chars ).intern();
                pos += length;
                if ( pos >= source.length() ) {
                    break;
                }
                length = source.charAt( pos );
                pos++;
            }
        }
        MSG = decoded;
    }

}
