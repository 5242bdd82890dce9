/*
 * Summarises a partition run: whether it was partial, the per-slice feature counts, and their
 * total as change, computed once at construction. toString combines three decoded labels with
 * these fields.
 */
package com.tellenix.glservice;

import java.util.List;

public class PartitionResult {
    public final boolean partial;
    public final List<PartitionResult$SlicePartitionResult> sliceResults;
    public final long change;
    /**
     * Three labels, which toString uses in reverse order starting with index 2.
     */
    private static final String[] toStringLabels;

    // Decodes the obfuscated labels used by toString().
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The character '\t' is used as the number 9, the first chunk length.
        int partLength = '\t';
        int position = -1;
        while (!data.isEmpty()) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 117;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 13;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                // The key is 13 ^ mask; at index 0 that is 13 ^ 15 = 2.
                chars[index] = (char) (chars[index] ^ (13 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            break;
        }
        toStringLabels = decoded;
    }

    public PartitionResult(boolean partial, List<PartitionResult$SlicePartitionResult> sliceResults) {
        this.partial = partial;
        this.sliceResults = sliceResults;
        // change is the sum of the slice counts, so counts 5 and -2 give 3, an empty list gives 0,
        // and a null list throws NullPointerException. The list is stored as passed, so later
        // changes to it are not reflected in change.
        change = sliceResults.stream().mapToLong(r -> r.count).sum();
    }

    @Override
    public String toString() {
        return toStringLabels[2] + partial + toStringLabels[1] + sliceResults + toStringLabels[0] + change + '}';
    }
}
