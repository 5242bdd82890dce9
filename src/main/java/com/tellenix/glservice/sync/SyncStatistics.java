/*
 * Tracks which server instance ids are syncing, in two concurrent sets: one for normal sessions
 * and one for high-priority sessions. Ids are added by markSession or markSessions and removed by
 * unmarkSession, and the data-center search uses hasActiveSessions and hasHighPrioritySessions to
 * decide whether to start more jobs. The MXBean getters return array snapshots for monitoring, and
 * toString uses message texts built by the static initializer.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.sync.SyncStatisticsUpdate;
import com.tellenix.glservice.operations.SyncStatisticsMXBean;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListSet;

public class SyncStatistics implements SyncStatisticsMXBean, SyncStatisticsUpdate {

    /**
     * ConcurrentSkipListSet lets threads add, remove and test ids concurrently, iterates without
     * ConcurrentModificationException, and keeps each id once, in String order.
     */
    private final ConcurrentSkipListSet<String> activeSessions = new ConcurrentSkipListSet<>();
    private final ConcurrentSkipListSet<String> highPrioritySessions = new ConcurrentSkipListSet<>();

    /**
     * If the set shrinks between size() and toArray, the slot after the last copied id is set to
     * null; if it grows, toArray allocates a larger array.
     */
    public String[] getActiveSyncSessions() {
        String[] result = new String[activeSessions.size()];
        return activeSessions.toArray(result);
    }

    public String[] getActiveHighPrioritySyncSessions() {
        String[] result = new String[highPrioritySessions.size()];
        return highPrioritySessions.toArray(result);
    }

    /**
     * A high-priority mark always goes into highPrioritySessions, and into activeSessions too only
     * when PriorityInstances.getLevel() is 0; for example, asHighPriority true at level 1 leaves
     * hasActiveSessions unchanged.
     */
    public void markSessions(List<String> instanceIDs, boolean asHighPriority) {
        final int mode = PriorityInstances.getLevel();
        if (asHighPriority) {
            highPrioritySessions.addAll(instanceIDs);
            if (mode != 0) return;
        }
        activeSessions.addAll(instanceIDs);
    }

    /**
     * Single-id form of markSessions with the same level rule; a null id makes
     * ConcurrentSkipListSet.add throw NullPointerException.
     */
    @Override
    public void markSession(String instanceID, boolean asHighPriority) {
        final int mode = PriorityInstances.getLevel();
        if (asHighPriority) {
            highPrioritySessions.add(instanceID);
            if (mode != 0) return;
        }
        activeSessions.add(instanceID);
    }

    /**
     * Clears the id from both sets whichever priority it was marked with; removing an absent id
     * does nothing.
     */
    @Override
    public void unmarkSession(String instanceID) {
        activeSessions.remove(instanceID);
        highPrioritySessions.remove(instanceID);
    }

    @Override
    public boolean isSyncing(String instanceID) {
        return activeSessions.contains(instanceID) || highPrioritySessions.contains(instanceID);
    }

    public boolean hasActiveSessions() {
        return !activeSessions.isEmpty();
    }

    public boolean hasHighPrioritySessions() {
        return !highPrioritySessions.isEmpty();
    }

    @Override
    public String toString() {
        return new StringJoiner(messages[1], SyncStatistics.class.getSimpleName() + "", "")
                .add(messages[2] + activeSessions)
                .add(messages[0] + highPrioritySessions)
                .toString();
    }

    public boolean hasAnySessions() {
        return !activeSessions.isEmpty() || !highPrioritySessions.isEmpty();
    }

    public static void setFlags(int[] aFlags) {
        SyncStatistics.flags = aFlags;
    }

    public static int[] getFlags() {
        return SyncStatistics.flags;
    }

    private static int[] flags;

    private static final String[] messages;

    // decodes the packed message texts chunk by chunk
    static {
        // Cuts packed into chunks: the first is chunkLength long, and each later chunk's length is
        // read from the char that follows the previous chunk.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001b';
        setFlags(null);
        int offset = -1;
        while (true) {
            offset++;
            // Stops before substring would run past the end of packed.
            if (offset + chunkLength > packedLength) break;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                // Each char is XORed with 114 combined with a mask chosen by its position modulo
                // 7.
                chars[index] = (char) (chars[index] ^ (114 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Moves offset onto the length char of the next chunk, or ends once all of packed is
            // consumed.
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        messages = decoded;
    }
}
