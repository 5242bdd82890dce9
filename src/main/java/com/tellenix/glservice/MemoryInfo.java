/*
 * Builds a one-line memory and CPU report for the running JVM. Static initialization unmasks
 * sixteen label strings from two length-prefixed messages, then derives a system property value, a
 * unit list and the processor count from them, and later calls read these finals. describeMemory
 * gathers heap and non-heap figures and falls back to a heap-only total if the management bean
 * fails. It passes each byte count through formatBytes before joining the labeled entries.
 */
package com.tellenix.glservice;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.StringJoiner;

public class MemoryInfo {
    private static final String systemProperty; 
    private static final String sizeUnits[];
    private static final long processorCount;
    
    /**
     * Divides by 1024 until the value is below 1024 and pairs it with the unit reached at that
     * step. For example, 5,000,000 becomes 4882.8 and then 4.77, so the third unit, labels[6], is
     * used. Values of 1024 to the fourth power or more fall through the loop to labels[15] and
     * labels[2].
     */
    private static String formatBytes(long bytes) {
        double bytesHolder = (double)bytes;
        
        for (String s : sizeUnits) {
            final String thisUnit = s;
            if (bytesHolder < 1024) {
                return String.format(labels[10], bytesHolder) + thisUnit; 
            }
            bytesHolder /= 1024;
        }
        
        return String.format(labels[15], bytesHolder) + labels[2] ;
    }
    
    public static String describeMemory() {
        long totalOsMem = 0;
        Runtime rt = Runtime.getRuntime();
        long jvmHeapFree = rt.freeMemory();
        long jvmNonHeapCommitted = 0;
        long jvmNonHeapInit = 0;
        long jvmNonHeapCurrent = 0;
        
        try {
            // Grab non-heap memory usage.  Add this to heap memory (get it a totalJVM)
            MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
            MemoryUsage nonHeapUsage = mb.getNonHeapMemoryUsage();
            // give an overestimate here- should possibly subtract the jvm heap free
            totalOsMem = rt.totalMemory() + nonHeapUsage.getUsed();
            
            // Pick out appropriate metrics that give info on reported non-heap memory
            jvmNonHeapCommitted = nonHeapUsage.getCommitted();
            jvmNonHeapInit = nonHeapUsage.getInit();
            jvmNonHeapCurrent = nonHeapUsage.getUsed();
        }
        catch (Throwable t) {
            // Any failure from the management bean, errors included, leaves the three non-heap
            // values at 0 and reports only the runtime's total memory.
            totalOsMem = rt.totalMemory();
        }
        
        // labels[7] separates the entries and labels[14] prefixes the result. Entries appear in
        // the order they are added.
        return new StringJoiner(labels[7], labels[14], "")
                .add(labels[0] + systemProperty)
                .add(labels[13] + formatBytes(totalOsMem))
                .add(labels[4] + formatBytes(jvmHeapFree))
                .add(labels[8] + processorCount) 
                .add(labels[5] + formatBytes(jvmNonHeapCommitted))
                .add(labels[12] + formatBytes(jvmNonHeapInit))
                .add(labels[11] + formatBytes(jvmNonHeapCurrent))
                .toString();
    }
    
    static private final String labels[];

    static {
        final int INITIAL_LEN_SHIFT = 0x3;
        char intSize = INITIAL_LEN_SHIFT;
        String[] stringValues = new String[16];
        int stringIndex = 0;
        String message = "";
        int msgLen = "".length();
        int messageIndex = -1;
        int workingKey = 109;
        boolean secondMessage = false;
        while (true) {
            if (msgLen == 0) break;
            char[] charArray = message.substring(++messageIndex, messageIndex + intSize).toCharArray();
            int intLen = charArray.length;
            for (int intIndex = 0; intIndex < intLen; intIndex++) {
                int keyPart;
                switch (intIndex % 7) {
                    case 0:
                        keyPart = 125;
                        break;
                    case 1:
                        keyPart = 11;
                        break;
                    case 2:
                        keyPart = 85;
                        break;
                    case 3:
                        keyPart = 85;
                        break;
                    case 4:
                        keyPart = 73;
                        break;
                    case 5:
                        keyPart = 38;
                        break;
                    default:
                        keyPart = 96;
                }
                charArray[intIndex] = (char) (charArray[intIndex] ^ (workingKey ^ keyPart));
            }
            stringValues[stringIndex++] = new String(charArray).intern();
            if ((messageIndex += intSize) < msgLen) {
                // the length of the next chunk is stored just before it
                intSize = message.charAt(messageIndex);
            } else if (!secondMessage) {
                // the remaining strings come from a second message with its own key
                secondMessage = true;
                message = "";
                msgLen = "".length();
                // The second message has its own first-chunk length and key 64, and its strings
                // continue filling stringValues after those of the first message.
                intSize = 0x14;
                messageIndex = -1;
                workingKey = 64;
            } else {
                break;
            }
        }
            
        labels = stringValues;
        // System.getProperty rejects a null key, so the lookup runs only when that label was
        // produced.
        systemProperty = labels[9] == null ? null : System.getProperty(labels[9]);
        // The empty first unit means values under 1024 carry no unit suffix. This line must run
        // after labels is filled.
        sizeUnits = new String[]{"", labels[1], labels[6], labels[3]};
            
        {
            final Runtime runtime = Runtime.getRuntime();
            // Read once at class initialization, so later changes in available processors are not
            // reflected in the report.
            processorCount = runtime.availableProcessors();
        }
        
    } // end static initializers
}
