/*
 * Accumulates totals for one feature name and version across all the license records that
 * FeatureSummaryBuilder assigns to it. The builder creates one instance per version on first
 * sight, adds an item link for each record, then calls addFeature with that record. The getters
 * read only the accumulated fields. An uncapped overdraft or an uncounted record replaces numeric
 * totals with entries from the labels table. The static tag in FeatureSummaryBuilder is shared
 * state that also changes how addFeature counts an uncounted record.
 */
package com.tellenix.glservice.endpoints.api.json.feature;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.swagger.LinkItemHrefSchema;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.rest.serializers.DateSerializer;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.StringJoiner;

import org.springframework.hateoas.Links;
import org.springframework.hateoas.RepresentationModel;

@JsonAutoDetect(
    getterVisibility= JsonAutoDetect.Visibility.NONE,
    isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@Schema(name="FeatureSummaryByVersionDetails", description = "Feature Summary for named feature")
public class FeatureSummary$FeatureSummaryByVersionDetails
    extends RepresentationModel<FeatureSummary$FeatureSummaryByVersionDetails>
{
    /**
     * Both markers are copied from labels during class initialisation and hold the same entries
     * that getTotalCount returns for the uncounted and uncapped cases.
     */
    private static final String uncountedMarker;
    private static final String uncappedMarker;
    /**
     * Sum of feature counts from counted records. It is reset to 0 when the first uncounted record
     * arrives.
     */
    private long count = 0;
    private long overdraftCount = 0;
    /**
     * Sum of used plus overdraft-used for every record, including records added after counting has
     * stopped.
     */
    private long used = 0;
    /**
     * Once set, this stays true, and together with uncounted it stops any further additions to
     * count and overdraftCount.
     */
    private boolean uncappedOverdraft = false;
    private boolean metered = false;
    private boolean meteredReusable = false;
    private boolean uncounted = false;
    private long lineItems = 0;
    /**
     * Earliest and latest non-null expiry seen; both stay null when no record has an expiry.
     */
    private Date firstExpiry = null;
    private Date      lastExpiry = null;
    /**
     * Entries are read by fixed index in the getters and toString, so reordering the table changes
     * which text each one prints.
     */
    private static final String[] labels;

    // Decodes the string table, which is stored in two parts with their own keys.
    static {
        String[] s = new String[15];
        // fountain is the next free slot in s, pixel the length of the current part, proton the
        // length of the next chunk, piramid the read position and pirate the key of the current
        // part.
        int fountain = 0;
        String cid = "";
        int pixel = cid.length();
        int proton = 2;
        int piramid = -1;
        int pirate = 33;
        boolean secondPart = false;
        // When the first part has no characters, the whole loop is skipped and neither part is
        // decoded.
        if (pixel > 0)
        do {
            piramid = piramid + 1;
            // Each chunk starts one character past the previous length character, which is why
            // piramid is advanced by one before the substring is taken.
            String squirrel = cid.substring(piramid, piramid + proton);
            char[] reader = squirrel.toCharArray();
            for (int rider = 0; rider < reader.length; rider=rider+1) {
                // Each character is XORed with the part key combined with a value chosen by its
                // position modulo 7, so the pattern repeats every seven characters within a chunk.
                reader[rider] = (char)(reader[rider] ^ (pirate ^ (rider%7 != 0 ? rider%7 != 1 ? rider%7 != 2 ? rider%7 != 3 ? rider%7 != 4 ? rider%7 != 5 ? 76 : 53 : 16 : 75 : 5 : 40 : 48)));
            }
            s[fountain++] = new String(reader).intern();
            piramid = piramid + proton;
            if (piramid < pixel) {
                // The character right after a chunk gives the length of the next chunk; the
                // increment at the top of the loop then skips over it.
                proton = cid.charAt(piramid);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part restarts with its own first-chunk length and key; finishing that
            // part ends the loop.
            secondPart = true;
            cid = "";
            pixel = cid.length();
            proton = 21;
            piramid = -1;
            pirate = 22;
        } while (true);
        labels = s;
        uncountedMarker = labels[10];
        uncappedMarker = labels[5];
    }


    
    /**
     * Each call counts as one line item, whatever its counts. Example: records with counts 5 and 3
     * give count 8. A following uncounted record resets count to 0 and sets uncounted, and later
     * records add nothing more to count. When the tag is non-null, that uncounted record's own
     * counts are added after the reset. The uncapped flag is set only after the counting step, so
     * the record that sets it is still counted.
     */
    public void addFeature(GlsFeature feature) {
        lineItems ++;
        String isWildcardQuery = FeatureSummaryBuilder.getTag();
        
        Date expiry = feature.getExpiry();
        if (expiry != null) {
            if (lastExpiry == null) {
                lastExpiry = expiry;
            }
            else if (expiry.after(lastExpiry)) {
                lastExpiry = expiry;
            }
            if (firstExpiry == null) {
                firstExpiry = expiry;
            }
            else if (expiry.before(firstExpiry)) {
                firstExpiry = expiry;
            }
        }

        // Counting stops once either flag is set, so the totals reflect only the records added
        // before that point.
        if ((! uncounted  &&  ! uncappedOverdraft)) {
            if  (feature.isUncounted()) {
                count = 0;
                uncounted = true;
                if (isWildcardQuery != null) {
                    count += feature.getFeatureCount();
                    overdraftCount += feature.getOverdraftCount();
                }
            }
            else {
                count += feature.getFeatureCount();
                overdraftCount += feature.getOverdraftCount();
            }
        }
        // Usage keeps accumulating after counting stops, so getTotalUsed can exceed the counted
        // total.
        used += feature.getUsed() + feature.getOverdraftUsedCount();
        if (feature.isUncappedOverdraft()) {
            uncappedOverdraft = true;
        }
        
        if (feature.isMetered()) {
            metered = true;
        }

        if (feature.isMeteredReusable()) {
            meteredReusable = true;
        }
    }
    
    @JsonProperty("isUncounted")
    public boolean isUncounted() {
        return uncounted;
    }

    @JsonProperty("totalCount")
    @Schema(implementation = Integer.class)
    public Object getTotalCount() {
        // The uncapped case is checked first, so it wins over uncounted when both flags are set.
        if (uncappedOverdraft)
            return labels[5];
        return uncounted ? labels[10] : count;
    }

    @JsonProperty("totalOverdraftCount")
    @Schema(implementation = Integer.class)
    public Object getTotalOverdraftCount() {
        // Without an uncapped overdraft, the number is returned even when the feature is
        // uncounted.
        if (uncappedOverdraft)
            return labels[3];
        return overdraftCount;
    }

    @JsonProperty("totalUsed")
    public long getTotalUsed() {
        return used;
    }

    @JsonProperty("totalAvailable")
    @Schema(implementation = Integer.class)
    public Object getTotalAvailable() {
        if (uncappedOverdraft)
            return labels[5];
        // No clamping is applied. Example: count 10, overdraft 2 and used 15 give -3.
        return uncounted ? labels[4] : overdraftCount + count - used;
    }
    
    @JsonProperty("hasOverdraft")
    public boolean hasOverdraft() {
        // This reads only the numeric overdraft, so it can be false while hasUncappedOverdraft is
        // true.
        return overdraftCount > 0;
    }

    @JsonProperty("hasUncappedOverdraft")
    public boolean hasUncappedOverdraft() {
        return uncappedOverdraft;
    }

    @JsonProperty("isMetered")
    public boolean isMetered() {
        return metered;
    }

    @JsonProperty("isMeteredReusable")
    public boolean isMeteredReusable() {
        return meteredReusable;
    }

    @JsonProperty("totalLineItems")
    public long getTotalLineItems() {
        return lineItems;
    }

    @JsonSerialize(using = DateSerializer.class)
    @JsonProperty("firstExpiryDate")
    public Date getFirstExpiryDate() {
        return firstExpiry;
    }

    @JsonSerialize(using = DateSerializer.class)
    @JsonProperty("lastExpiryDate")
    public Date getLastExpiryDate() {
        return lastExpiry;
    }

    @ArraySchema(schema = @Schema(implementation = LinkItemHrefSchema.class))
    @Override
    public Links getLinks() {
        return super.getLinks();
    }
    @Override
    public String toString() {

        String suppressOverflows = FeatureSummaryBuilder.getTag();
        // Label and value pairs are joined with labels[0] as the separator and no prefix or
        // suffix; the raw count is printed even when the feature is uncounted or uncapped.
        String string = new StringJoiner(labels[0], "", "").
                add(labels[6] + count).
                add(labels[8] + overdraftCount).
                add(labels[11] + used).
                add(labels[2] + hasOverdraft()).
                add(labels[13] + uncappedOverdraft).
                add(labels[14] + metered).
                add(labels[9] + uncounted).
                add(labels[12] + lineItems).
                add(labels[1] + firstExpiry).
                add(labels[7] + lastExpiry).
                toString();

        if (suppressOverflows != null) {
            QueryParamFilter.setBasePath("");
        }

        return string;
    }
}
