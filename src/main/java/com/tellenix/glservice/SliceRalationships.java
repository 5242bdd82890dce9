/*
 * Checks that feature slices and their features point at each other and logs the result. The
 * static block fills a table of log texts once, through unpack and decode, and every logging call
 * then reads it by index. logSlice wraps a single slice in a list for logSlices. logSlices reports
 * each mismatch as an error, logs an info line only if there was none, and traces a summary built
 * from identity hash codes.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliceRalationships {

    private final static Logger log = LoggerFactory.getLogger(SliceRalationships.class);

    private static final String[] strings;

    static {
        // the log texts are stored XOR-encoded in two packed parts, each entry preceded by its length
        String[] decoded = new String[14];
        int index = 0;
        // unpack returns the next free index, so the second call fills the table after the first
        // one's entries. An empty packed string returns the index unchanged and leaves those
        // entries null.
        index = unpack(decoded, index, "", '\n', 95);
        unpack(decoded, index, "", '\u001b', 7);
        strings = decoded;
    }

    /**
     * The first part's length comes from partLength, and each later length is the char just before
     * its part. Starting pos at -1 puts the first part at offset 0, and each later pos++ steps
     * past a length char.
     */
    private static int unpack(String[] target, int index, String packed, int partLength, int seed) {
        if (packed.isEmpty()) return index;
        int pos = -1;
        do {
            pos++;
            target[index++] = decode(packed.substring(pos, pos + partLength).toCharArray(), seed);
            pos += partLength;
            if (pos < packed.length()) partLength = packed.charAt(pos);
        } while (pos < packed.length());
        return index;
    }

    /**
     * Works on the array in place: the mask cycles through seven values by position and is
     * combined with the seed before each char is changed.
     */
    private static String decode(char[] chars, int seed) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 78;
                    break;
                case 4:
                    mask = 72;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Check and log the relationships of a single slice
     * @param slice slice to check
     */
    public static void logSlice(GlsFeatureSlice slice) {
        logSlices(Collections.singletonList(slice));
    }
    
    /**
     * Log errors about slice relationships, for a list of slices
     * @param slices slices to log
     */
    public static void logSlices(List<GlsFeatureSlice> slices) {
        log.trace(strings[12]);
        boolean ok=true;
        StringBuilder sb = new StringBuilder(strings[8]);
        // This first pass only traces each slice's feature-loaded flag and checks nothing.
        for (GlsFeatureSlice slice: slices) {
            log.trace(strings[11] + slice.isFeatureLoaded());
        }
        for (GlsFeatureSlice slice: slices) {
            sb.append(System.identityHashCode(slice)).append(' ');
            sb.append(strings[7]).append(slice.isFeatureLoaded());
            sb.append(strings[6]);
            GlsFeature feature = slice.getFeature();
            sb.append(System.identityHashCode(feature));
            sb.append(strings[4]).append(feature.getUsed()).append(strings[0]).append(feature.isSlicesLoaded()).append(strings[1]);
            boolean sliceFound=false;
            // The walk stops at the slice being checked, so back-references are checked only for
            // entries up to and including it.
            for (GlsFeatureSlice fSlice: feature.getSlices()) {
                sb.append("").append(System.identityHashCode(fSlice)).append(',').append(System.identityHashCode(fSlice.getFeature())).append(',').append(strings[9]).append(fSlice.isCountsLoaded()).append(strings[5]).append(fSlice.getUsed()).append("");
                GlsFeature sliceFeature = fSlice.getFeature();
                if (sliceFeature!=feature) {
                    log.error(strings[10], fSlice);
                    ok=false;
                }
                if (fSlice==slice) {
                    sliceFound=true;
                    break;
                }
            }
            if (!sliceFound) {
                log.error(strings[13], slice);
                ok=false;
            }
            sb.append(strings[2]);
        }
        // The info line is logged only when no error was found, which includes an empty list.
        if (ok) log.info(strings[3]);
        log.trace(sb.toString());
    }
    
}
