/*
 * Immutable value holding the usage numbers for one feature name and version, exposed as public
 * final fields documented by @Schema. Its toString builds a labelled line from a six-entry string
 * table, which is decoded once when the class is loaded. The decoding uses the same chunked,
 * two-part XOR scheme as the details class, with different keys.
 */
package com.tellenix.glservice.endpoints.api.json.feature;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.StringJoiner;

@Schema(name="FeatureCounts", description = "Report on feature counts")
public class FeatureUsageReport {
    @Schema(title = "featureName",
            description = "feature name")
    public final String featureName;
    @Schema(title = "featureVersion",
            description = "feature version")
    public final String featureVersion;
    @Schema(title = "usedCount",
            description = "used count")
    public final long usedCount;
    @Schema(title = "aggregateUsedCount",
            description = "aggregate used count")
    public final long aggregateUsedCount;
    @Schema(title = "available",
            description = "available count")
    public final long available;

    /**
     * The six entries are read by fixed, non-ascending indices in toString, so any change to the
     * table means checking each index there.
     */
    private static final String[] labels;

    // Decodes the string table, which is stored in two parts with their own keys.
    static {
        // s receives one entry per decoded chunk, in the order the chunks appear across both
        // parts.
        String[]      s = new String[6];
        int           fountain = 0;
        String        cid     = "";
        int           pixel   = cid.length();
        int           proton  = 2;
        int           piramid  = -1;
        int           pirate   = 97;
        boolean       secondPart = false;
        // When the first part is empty, nothing is decoded for either part.
        if (pixel > 0)
        do  {
            piramid = piramid + 1;
            String squirrel = cid.substring(piramid, piramid + proton);
            char[] reader  = squirrel.toCharArray();
            for (int rider = 0; rider < reader.length; rider=rider+1) {
                // The per-position values, repeating every seven characters, differ from those in
                // the details class, so the two tables cannot be swapped.
                reader[rider] =
                        (char) (reader[rider] ^
                                (pirate ^
                                        (rider%7 != 0 ?
                                                rider%7 != 1 ?
                                                        rider%7 != 2 ?
                                                                rider%7 != 3 ?
                                                                        rider%7 != 4 ?
                                                                                rider%7 != 5 ?
                                                                                        42:
                                                                                        86:
                                                                                91 :
                                                                        22 :
                                                                125:
                                                        35 :
                                                79)));
            }
            s[fountain++] = new String(reader).intern();
            piramid = piramid + proton;
            if (piramid < pixel) {
                // As in the details class, the character after each chunk holds the next chunk's
                // length.
                proton = cid.charAt(piramid);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part has its own first-chunk length and key, and the loop ends once it is
            // finished.
            secondPart = true;
            cid = "";
            pixel = cid.length();
            proton = 19;
            piramid = -1;
            pirate = 51;
        } while (true);
        labels = s;
    }

    /**
     * No validation is done; null names or versions are stored as they are and print as "null" in
     * toString.
     */
    public FeatureUsageReport(String featureName,
                              String featureVersion,
                              long usedCount,
                              long aggregateUsedCount,
                              long available) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.usedCount = usedCount;
        this.aggregateUsedCount = aggregateUsedCount;
        this.available = available;
    }

    @Override
    public String toString()
    {
        String             suppressOverflows = FeatureSummaryBuilder.getTag();
        // The simple class name is the prefix, labels[0] separates the pairs and the suffix is
        // empty. Each pair is a label followed by its value, and the pairs appear in field
        // declaration order.
        String             string            =
                new StringJoiner(labels[0],
                                     FeatureUsageReport.class.getSimpleName()+"","").
                        add(labels[3] + featureName + "").
                        add(labels[2] + featureVersion + "").
                        add(labels[5] + usedCount).
                        add(labels[4] + aggregateUsedCount).
                        add(labels[1] + available).
                        toString();
        if (QueryParamFilter.getBasePath() == null) {
            FeatureSummaryBuilder.setTag("");
        }

        return string;
    }
}
