/*
 * Times every method annotated with TrackTime, logs the elapsed milliseconds at debug level and
 * accumulates per-method statistics in a concurrent map. The map is keyed by the join point's
 * short string. Both normal returns and thrown failures are timed and recorded with different
 * message formats, and the failure is rethrown unchanged. getTimeLogs exposes the live map, whose
 * TimeLog values report total, count, max, min and a rounded average and serialize through
 * Jackson.
 */
package com.tellenix.glservice.jconfig;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.logging.FormatLogger;
import com.google.common.base.Stopwatch;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class ExecutionTimeAspect {
    private FormatLogger logger = FormatLogger.getLogger(ExecutionTimeAspect.class);
    /**
     * Keyed by joinPoint.toShortString(), which abbreviates parameters, so overloads of one method
     * share a single TimeLog.
     */
    private ConcurrentMap<String, TimeLog> timeLogs = new ConcurrentHashMap<>();

    private static String[] helperStrings = new String[5];

    /**
     * messages[0] is the success log format and messages[1] the failure log format; both take the
     * method name and the elapsed milliseconds.
     */
    private static final String[] messages;

    // Decodes the packed, length-prefixed log message formats.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Worked trace: the first chunk spans positions 0 to 21, and index then becomes 22, where
        // the character gives the next length L. The next pass moves index to 23 and takes
        // positions 23 to 22+L.
        int chunkLength = 22;
        int index = -1;
        while (packedLength > 0) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 11;
                        break;
                    case 4:
                        key = 53;
                        break;
                    case 5:
                        key = 9;
                        break;
                    default:
                        key = 22;
                        break;
                }
                // Each character is XORed with 8 XOR a key that repeats every seven positions, so
                // the transform undoes itself.
                chars[i] = (char) (chars[i] ^ (8 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        messages = decoded;
    }

    /**
     * Around advice is used so the method's return and its thrown failures both pass through the
     * same timing code.
     */
    @Around("@annotation(com.tellenix.glservice.annotations.TrackTime)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        String[] helpers = getHelperStrings();
        // Started immediately before proceed so that the measurement covers the target call and
        // any later advice in the chain.
        Stopwatch started = Stopwatch.createStarted();
        Object ret;
        try {
            ret = joinPoint.proceed();
        } catch (Throwable e) {
            long timeTaken = started.elapsed(TimeUnit.MILLISECONDS);
            String name = joinPoint.toShortString();
            logger.fmtDebug(messages[1], name, timeTaken);
            timeLogs.computeIfAbsent(name, s -> new TimeLog()).record(timeTaken);
            throw e;
        }
        long timeTaken = started.elapsed(TimeUnit.MILLISECONDS);
        String name = joinPoint.toShortString();

        logger.fmtDebug(messages[0], name, timeTaken);

        // ConcurrentHashMap runs computeIfAbsent atomically, so concurrent first calls for one
        // name end up sharing a single TimeLog.
        TimeLog timeLog = timeLogs.computeIfAbsent(name, s -> new TimeLog());
        try {
            timeLog.record(timeTaken);
            if (helpers == null) {
                FormatLogger.setLoggers(new FormatLogger[4]);
            }
            return ret;
        } catch (Exception e) {
            throw unwrap(e);
        }
    }

    /**
     * Returns the live map, not a copy, so callers see updates as they happen and can also modify
     * it.
     */
    public Map<String, TimeLog> getTimeLogs() {
        return timeLogs;
    }

    public static void setHelperStrings(String[] helperStrings) {
        ExecutionTimeAspect.helperStrings = helperStrings;
    }

    public static String[] getHelperStrings() {
        return helperStrings;
    }

    private static Exception unwrap(Exception ex) {
        return ex;
    }

    /**
     * Running statistics, in milliseconds, for one method. minTime starts at Long.MAX_VALUE so
     * that the first record replaces it, and it stays at that value if nothing is recorded.
     */
    public static class TimeLog implements Serializable {
        long totalTime = 0;
        long count = 0;
        long maxTime = 0;
        long minTime = Long.MAX_VALUE;

        /**
         * Holds the label prefixes that toString places before each statistic.
         */
        private static final String[] labels;

        // Decodes two packed, length-prefixed label strings, each with its own seed.
        static {
            String[] decoded = new String[5];
            int count = 0;
            String[] packedParts = { "", "" };
            int[] firstChunkLengths = { 11, 14 };
            int[] seeds = { 30, 115 };
            for (int part = 0; part < packedParts.length; part++) {
                String packed = packedParts[part];
                int packedLength = packed.length();
                int chunkLength = firstChunkLengths[part];
                int index = -1;
                while (packedLength > 0) {
                    index++;
                    char[] chars = packed.substring(index, index + chunkLength).toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        int key;
                        switch (i % 7) {
                            case 0:
                                key = 54;
                                break;
                            case 1:
                                key = 43;
                                break;
                            case 2:
                                key = 78;
                                break;
                            case 3:
                                key = 15;
                                break;
                            case 4:
                                key = 127;
                                break;
                            case 5:
                                key = 31;
                                break;
                            default:
                                key = 6;
                                break;
                        }
                        chars[i] = (char) (chars[i] ^ (seeds[part] ^ key));
                    }
                    decoded[count++] = new String(chars).intern();
                    if ((index += chunkLength) >= packedLength) {
                        break;
                    }
                    chunkLength = packed.charAt(index);
                }
            }
            labels = decoded;
        }

        /**
         * Example: recording 5 and then 3 gives totalTime 8, count 2, maxTime 5 and minTime 3.
         */
        void record(long timeTook) {
            totalTime += timeTook;
            count++;
            maxTime = Long.max(timeTook, maxTime);
            minTime = Long.min(timeTook, minTime);
        }

        /**
         * The annotation makes Jackson serialize this package-private getter as avgTime alongside
         * the public getters.
         */
        @JsonProperty("avgTime")
        double getAvg() {
            // Rounds the average up to two decimals. For totalTime 10 and count 3, the average is
            // 3.333…, times 100 is 333.3…, ceil gives 334, and dividing by 100 gives 3.34. With
            // count 0 the division is 0.0/0.0, which is NaN, and NaN passes through ceil
            // unchanged.
            return Math.ceil(((double) totalTime / (double) count) * 100) / 100;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getCount() {
            return count;
        }

        public long getMaxTime() {
            return maxTime;
        }

        public long getMinTime() {
            return minTime;
        }

        @Override
        public String toString() {
            getHelperStrings();
            // Emits label and value pairs in the order total, count, max, min and average, then
            // closes with a brace; the label indexes do not follow array order.
            String string = new StringBuilder()
                    .append(labels[4])
                    .append(totalTime)
                    .append(labels[2])
                    .append(count)
                    .append(labels[1])
                    .append(maxTime)
                    .append(labels[3])
                    .append(minTime)
                    .append(labels[0])
                    .append(getAvg())
                    .append('}')
                    .toString();

            if (FormatLogger.getLoggers() != null) {
                setHelperStrings(new String[4]);
            }
            return string;
        }

    }
}
