/*
 * Pairs a feature with a count as one slice entry of a PartitionResult, whose total sums these
 * counts. toString joins two decoded labels with the feature and the count and closes with a
 * brace.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;

public class PartitionResult$SlicePartitionResult {
    public final GlsFeature feature;
    public final long count;
    /**
     * Two labels: index 1 precedes the feature and index 0 precedes the count in toString.
     */
    private static final String[] toStringLabels;

    public PartitionResult$SlicePartitionResult(final GlsFeature feature, final long count) {
        this.feature = feature;
        this.count = count;
    }

    @Override
    public String toString() {
        // The feature is rendered through its own toString; string concatenation prints a null
        // feature as "null".
        return PartitionResult$SlicePartitionResult.toStringLabels[1] + this.feature + PartitionResult$SlicePartitionResult.toStringLabels[0] + this.count + '}';
    }

    // Decodes the obfuscated labels used by toString().
    static {
        String[] decoded = new String[2];
        int decodedCount = 0;
        String data = "";
        int dataLength = data.length();
        // The character '\b' is used as the number 8, the first chunk length; each later length
        // comes from the character before its chunk.
        int partLength = '\b';
        int position = -1;
        while (!data.isEmpty()) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 89;
                        break;
                }
                // Decodes a single part with a fixed seed of 29 XORed with the index-cycled mask;
                // index 1, for example, uses 29 ^ 110 = 115.
                chars[index] = (char) (chars[index] ^ (29 ^ mask));
            }
            decoded[decodedCount++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            // With only one part, the loop ends as soon as no length character follows the last
            // chunk.
            break;
        }
        toStringLabels = decoded;
    }
}
