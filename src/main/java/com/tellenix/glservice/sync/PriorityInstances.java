package com.tellenix.glservice.sync;

import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

/**
 * Contains two lists of server instance ID lists: a
 * {@linkplain #getNormalPriorityInstances() normal priority} list and a
 * {@linkplain #getHighPriorityInstances() high priority} list.
 */
public class PriorityInstances
{

    private static int level = 3;

    private final List<List<String>> normalPriorityInstances;
    private final List<List<String>> highPriorityInstances;

    private static final String[] constants;
    static {
        String[] decoded = new String[3];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0018';
        int position = -1;
        while (true) {
            position++;
            if (position + chunkLength > packedLength) { constants = decoded; break; }
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (59 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            constants = decoded;
            break;
        }
    }

    /**
     * Constructor taking the normal priority list first and the high
     * priority list second.
     *
     * @param normalPriorityInstances - normal priority List of instance lists.
     * @param highPriorityInstances - high priority List of instance lists.
     */
    public PriorityInstances(List<List<String>> normalPriorityInstances, List<List<String>> highPriorityInstances) {
        this.normalPriorityInstances = normalPriorityInstances;
        this.highPriorityInstances = highPriorityInstances;
    }

    /**
     * Constructor for no priority instances list (both lists empty).
     */
    public PriorityInstances() {
        this(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Constructor for a single normal priority instance.
     *
     * @param instanceID The instance ID to be added to the normal priority list.
     */
    public PriorityInstances(String instanceID) {
        this(Collections.singletonList(Collections.singletonList(instanceID)), Collections.emptyList());
    }

    /**
     *
     * @return The normal priority List of instance lists.
     */
    public List<List<String>> getNormalPriorityInstances() {
        return normalPriorityInstances;
    }

    /**
     *
     * @return The high priority List of instance lists.
     */
    public List<List<String>> getHighPriorityInstances() {
        return highPriorityInstances;
    }

    /**
     *
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        return new StringJoiner(constants[2], PriorityInstances.class.getSimpleName() + "", "")
        .add(constants[0] + normalPriorityInstances)
        .add(constants[1]+ highPriorityInstances)
        .toString();
    }

    /**
     * Sets the level.
     * @param level The new level.
     */
    public static void setLevel(int level) {
        PriorityInstances.level = level;
    }

    /**
     * Returns the level.
     * @return The current level.
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Returns 101 when the level is 0, otherwise 0.
     * @return The value to be used in conditionals based upon the level.
     */
    public static int getCheckValue() {
        return (getLevel() == 0 ? 101 : 0);
    }
}
