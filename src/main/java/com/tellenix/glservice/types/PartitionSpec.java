package com.tellenix.glservice.types;

import com.tellenix.glservice.interfaces.persistence.GlsPartition.MergeState;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of Feature requests for a single request
 */
public class PartitionSpec {

    private final String name; // The server used for this set
    private final List<FeatureSpec> features = new ArrayList<FeatureSpec>();
    private final HostId hostId;
    private MergeState mergeState = MergeState.NONE;
    // constant fragments of the toString() output
    private static final String[] labels;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = '\u0014';
        int pos = -1;
        // each segment is prefixed by the length of the next one
        while (true) {
            pos++;
            if (pos + segmentLength > packedLength) break;
            decoded[count++] = decode(packed.substring(pos, pos + segmentLength), 58);
            if ((pos += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(pos);
        }
        labels = decoded;
    }

    /**
     * @return the mergeState
     */
    public MergeState getMergeState() {
        return mergeState;
    }

    /**
     * @param mergeState the mergeState to set
     */
    public void setMergeState(MergeState mergeState) {
        this.mergeState = mergeState;
    }

    /**
     * Create the set with the name of the server
     * @param serverName
     */
    public PartitionSpec(String serverName) {
        this.name = serverName;
        this.hostId = null;
    }

    public PartitionSpec(String serverName, HostId hostId) {
        this.name = serverName;
        this.hostId = hostId;
    }


    /**
     * Add a feature to the request set
     * @param name
     * @param version
     * @param requestedCount
     * @param rawCount
     * @param sign
     * @param maxPerHost
     */
    public PartitionSpec addFeature(String name, String version, long requestedCount, String rawCount,
            ValueMatcher<String> sign, Long maxPerHost) {
        features.add(new FeatureSpec(name, version, requestedCount, rawCount, sign, maxPerHost));
        return this;
    }

    /**
     * Add a feature to the request set
     * @param name
     * @param version
     * @param count
     */
    public PartitionSpec addFeature(String name, String version, long count) {
        features.add(new FeatureSpec(name, version, count, Long.toString(count), null, null));
        return this;
    }

    /**
     * @return the name of the feauture set
     */
    public String getName() { return name; }

    /**
     * @return the features
     */
    public List<FeatureSpec> getFeatureSpecs() { return features; }

    /**
     * @return the hostId
     */
    public HostId getHostId() { return hostId; }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(labels[0]);
        builder.append(name);
        builder.append('\'');
        builder.append(labels[2]);
        builder.append(features);
        builder.append(labels[1]);
        builder.append(mergeState);
        builder.append('}');
        return builder.toString();
    }

    // Restores an XOR-encoded string constant.
    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 114;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 76;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
