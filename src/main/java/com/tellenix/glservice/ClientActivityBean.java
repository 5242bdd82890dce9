/*
 * Counts license checkouts, checkins, renewals and client deletions per server instance, in hourly
 * and daily counters kept in a concurrent map keyed by instance id. The record methods and
 * getCounts create an instance's counters on first use, and getCounts returns a live getter-only
 * view of them. A scheduled hourly tick clears the hourly counters, and the run at hour zero also
 * clears the daily ones. A static int array behind setLimits/getLimits is shared by every bean
 * instance and by the nested counter class.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.ClientActivity;
import com.tellenix.glservice.interfaces.ClientActivityRecorder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.FeatureEntry;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.springframework.scheduling.annotation.Scheduled;

public class ClientActivityBean implements ClientActivityRecorder {

    private static int[] limits;
    /**
     * Keyed by server instance id; entries appear on the first record or getCounts call, and
     * nothing in this class removes them.
     */
    private final Map<Long, InstanceClientActivity> activities = new ConcurrentHashMap<>();

    static {
        if (getLimits() != null)
            setLimits(new int[2]);
    }

    /**
     * Every hour, executes the rotating of statistics buckets.
     */
    @Scheduled(cron = "0 0 * * * *")
    public void tick() {
        // Read on each run, using the JVM's default time zone.
        GregorianCalendar calendar = new GregorianCalendar();
        int[] checkoutLimits = getLimits();
        // The cron fires at minute zero of every hour, so only the 00:00 run also clears the daily
        // totals, while a 13:00 run clears just the hourly ones.
        boolean isMidnightReset = calendar.get(GregorianCalendar.HOUR_OF_DAY) == 0;
        for (Map.Entry<Long, ClientActivityBean.InstanceClientActivity> row : activities.entrySet()) {
            row.getValue().hourlyDeleted.reset();
            row.getValue().hourlyRenewals.reset();
            row.getValue().hourlyCheckouts.reset();
            row.getValue().hourlyCheckins.reset();
            if (isMidnightReset) {
                row.getValue().dailyDeleted.reset();
                row.getValue().dailyRenewals.reset();
                row.getValue().dailyCheckouts.reset();
                row.getValue().dailyCheckins.reset();
            }
            if (checkoutLimits != null)
                break;
        }
    }

    /**
     * Class which holds the instance activity counters.
     */
    public static class InstanceClientActivity {

        /**
         * LongAdder lets many request threads add at once without locking; the sums are read
         * through longValue or toString.
         */
        public final LongAdder hourlyDeleted = new LongAdder();
        public final LongAdder hourlyRenewals = new LongAdder();
        public final LongAdder hourlyCheckouts = new LongAdder();
        public final LongAdder hourlyCheckins = new LongAdder();

        public final LongAdder dailyDeleted = new LongAdder();
        public final LongAdder dailyRenewals = new LongAdder();
        public final LongAdder dailyCheckouts;
        public final LongAdder dailyCheckins;

        /**
         * Eight text pieces, built once by the block below and placed between counter values by
         * toString.
         */
        private static final String[] labels;

        static {
            // Decodes two blocks of length-prefixed chunks into at most eight strings, stored in
            // order through count.
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            // each chunk is preceded by its length; the first length is fixed
            char chunkLength = ' ';
            // Starts at -1 because each read first steps over the position that holds the chunk
            // length.
            int pos = -1;
            decode:
            while (dataLength > 0) {
                // The first block is unmasked with key 28, which is reset each time the outer loop
                // restarts.
                int key = 28;
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                boolean lastPart = false;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int j = 0; j < chars.length; j++) {
                        int mask;
                        switch (j % 7) {
                            case 0:
                                mask = 32;
                                break;
                            case 1:
                                mask = 47;
                                break;
                            case 2:
                                mask = 70;
                                break;
                            case 3:
                                mask = 77;
                                break;
                            case 4:
                                mask = 51;
                                break;
                            case 5:
                                mask = 5;
                                break;
                            default:
                                mask = 83;
                                break;
                        }
                        // Each char is XORed with key XOR a mask chosen by its index mod 7, so the
                        // mask pattern repeats every seven chars.
                        chars[j] = (char) (chars[j] ^ (key ^ mask));
                    }
                    decoded[count++] = new String(chars).intern();
                    pos += chunkLength;
                    // While data remains, the char at pos gives the next chunk's length; in the
                    // first block, control goes back to the outer loop, which steps past that
                    // char.
                    if (pos < dataLength) {
                        chunkLength = data.charAt(pos);
                        if (!lastPart) {
                            continue decode;
                        }
                    } else if (lastPart) {
                        break decode;
                    } else {
                        // switch over to the second encoded block
                        data = "";
                        dataLength = data.length();
                        chunkLength = '\u001a';
                        pos = -1;
                    }
                    // Chunks of the second block use key 58, pos++ skips the length char, and
                    // lastPart makes the next end of data stop the loop.
                    key = 58;
                    pos++;
                    chunk = data.substring(pos, pos + chunkLength);
                    lastPart = true;
                }
            }
            labels = decoded;
        }

        public InstanceClientActivity() {
            int[] checkoutLimits = getLimits();
            dailyCheckins = new LongAdder();
            dailyCheckouts = new LongAdder();
            if (checkoutLimits != null)
                FeatureEntry.setSharedValue("");
        }

        /**
         * Joins the eight labels with the eight current counter sums in a fixed order and ends
         * with a closing brace; appending a LongAdder uses its toString, which is the current sum.
         */
        @Override
        public String toString() {
            getLimits();
            StringBuilder builder = new StringBuilder();
            String result = builder.append(labels[5])
                    .append(hourlyDeleted)
                    .append(labels[7])
                    .append(hourlyRenewals)
                    .append(labels[4])
                    .append(hourlyCheckins)
                    .append(labels[1])
                    .append(hourlyCheckouts)
                    .append(labels[2])
                    .append(dailyDeleted)
                    .append(labels[0])
                    .append(dailyRenewals)
                    .append(labels[3])
                    .append(dailyCheckins)
                    .append(labels[6])
                    .append(dailyCheckouts)
                    .append('}')
                    .toString();
            if (FeatureEntry.getSharedValue() == null)
                setLimits(new int[1]);
            return result;
        }
    }

    public void recordCheckout(GlsServerInstance glsServerInstance) {
        // computeIfAbsent on the concurrent map creates the counters at most once per id, so first
        // calls racing on the same instance share one entry.
        InstanceClientActivity li = activities.computeIfAbsent(glsServerInstance.getId(), l -> new InstanceClientActivity());
        // Each checkout raises both the hourly and the daily counter, and tick clears these two on
        // different schedules.
        li.hourlyCheckouts.add(1);
        li.dailyCheckouts.add(1);
    }

    @Override
    public void recordCheckin(GlsServerInstance glsServerInstance) {
        InstanceClientActivity li = activities.computeIfAbsent(glsServerInstance.getId(), l -> new InstanceClientActivity());
        li.hourlyCheckins.add(1);
        li.dailyCheckins.add(1);
    }

    public void recordDeletion(GlsServerInstance instance) {
        // A single deletion is recorded as a batch of one.
        recordDeletions(instance, 1);
    }

    @Override
    public void recordRenewal(GlsServerInstance instance) {
        InstanceClientActivity li = activities.computeIfAbsent(instance.getId(), l -> new InstanceClientActivity());
        li.hourlyRenewals.add(1);
        li.dailyRenewals.add(1);
    }

    /**
     * Adds the batch size to both deletion counters as given, with no range check.
     */
    public void recordDeletions(GlsServerInstance instance, int clients) {
        InstanceClientActivity li = activities.computeIfAbsent(instance.getId(), l -> new InstanceClientActivity());
        li.hourlyDeleted.add(clients);
        li.dailyDeleted.add(clients);
    }

    public ClientActivity.ClientActivityCounts getCounts(GlsServerInstance glsServerInstance) {
        // Asking about an instance that has no activity registers it, with all counts at zero.
        InstanceClientActivity activity = activities.computeIfAbsent(glsServerInstance.getId(), l -> new InstanceClientActivity());
        // The view reads the live sums on every call, so two reads can differ, and values drop
        // once a tick resets them.
        return new ClientActivity.ClientActivityCounts() {
            @Override
            public long getHourlyDeleted() {
                return activity.hourlyDeleted.longValue();
            }

            @Override
            public long getHourlyRenewals() {
                return activity.hourlyRenewals.longValue();
            }

            @Override
            public long getHourlyCheckouts() {
                return activity.hourlyCheckouts.longValue();
            }

            @Override
            public long getHourlyCheckins() {
                return activity.hourlyCheckins.longValue();
            }

            @Override
            public long getDailyDeleted() {
                return activity.dailyDeleted.longValue();
            }

            @Override
            public long getDailyRenewals() {
                return activity.dailyRenewals.longValue();
            }

            @Override
            public long getDailyCheckouts() {
                return activity.dailyCheckouts.longValue();
            }

            @Override
            public long getDailyCheckins() {
                return activity.dailyCheckins.longValue();
            }
        };
    }

    /**
     * The array is static, so every bean instance and the nested counter class share it.
     */
    public static void setLimits(int[] limits) {
        ClientActivityBean.limits = limits;
    }

    public static int[] getLimits() {
        return limits;
    }
}
