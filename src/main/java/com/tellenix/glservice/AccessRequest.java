/*
 * Holds an access request body that Jackson builds through the annotated constructor: a host id,
 * incremental and partial flags, a borrow interval string, the requested features, and vendor and
 * selector dictionaries. The constructor stores only values that arrive non-null (and non-empty
 * for the two maps), so the field defaults survive absent input. getIntervalValue turns the
 * interval text into seconds through DurationParser on each call. toString prints every field
 * behind a label taken from a table that the static initializer builds once.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.DurationParser;
import com.tellenix.glservice.validators.DictionarySpecification;
import com.tellenix.glservice.validators.HostIdNotNullSpecification;
import com.tellenix.glservice.validators.IntervalSpecification;
import com.tellenix.glservice.validators.SelectorsDictionarySpecification;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Schema name fixes the OpenAPI model name, and the annotations from the validators package
 * mark the checks tied to each field.
 */
@Schema(name = "AccessRequest")
public class AccessRequest {

    @HostIdNotNullSpecification
    @Schema(description = "Source HostID")
    private HostId hostId;
    /**
     * Defaults to false and stays false when the JSON omits the property or sends null, because
     * the constructor only overwrites it with a non-null value.
     */
    @Schema(description = "incremental or absolute request for counts?")
    private Boolean incremental = false;
    /**
     * Final and set only by the constructor from the borrow-interval JSON property; it is kept as
     * raw text and parsed on demand by getIntervalValue.
     */
    @IntervalSpecification
    @Schema(title = "borrow-interval", description = "borrow interval, can have optional 's', 'm', 'h', 'd' or 'w' unit", example = "2h")
    private final String borrowInterval;
    @Schema(description = "if true, request can be partially satisfied")
    private Boolean partial = false;
    /**
     * Starts as an empty list, so getFeatures returns an empty list rather than null when no
     * features arrive; a list passed in is stored by reference.
     */
    @Schema(description = "desired features")
    private List<RequestFeatureInfo> features = new ArrayList<>();
    /**
     * An absent or empty incoming map leaves this default HashMap in place, so callers cannot tell
     * the two cases apart.
     */
    @Schema(description = "vendor dictionary, expressed as map")
    @DictionarySpecification(deepDictionary = true)
    private Map<String, Object> vendorDictionary = new HashMap<>();
    @Schema(description = "feature selector dictionary, expressed as map")
    @SelectorsDictionarySpecification()
    private Map<String, Object> selectorsDictionary = new HashMap<>();

    /**
     * Jackson calls this creator with the JSON property values and treats hostId and
     * borrow-interval as required; null Booleans, a null feature list and null or empty maps keep
     * the field defaults.
     */
    @JsonCreator
    public AccessRequest(@JsonProperty(value = "hostId", required = true) HostId hostId,
            @JsonProperty("incremental") Boolean incremental,
            @JsonProperty(value = "borrow-interval", required = true) String borrowInterval,
            @JsonProperty("partial") Boolean partial, @JsonProperty("features") List<RequestFeatureInfo> features,
            @JsonProperty("vendorDictionary") Map<String, Object> vendorDictionaryMap,
            @JsonProperty("selectorsDictionary") Map<String, Object> selectorsDictionaryMap) {
        int[] ints = BorrowInterval.getInts();
        this.hostId = hostId;
        if (incremental != null) {
            this.incremental = incremental;
        }
        this.borrowInterval = borrowInterval;
        if (partial != null) {
            this.partial = partial;
        }
        if (features != null) {
            this.features = features;
        }
        // An empty map counts as missing here, unlike the features list, where an empty list
        // replaces the default.
        if (vendorDictionaryMap != null && !vendorDictionaryMap.isEmpty()) {
            this.vendorDictionary = vendorDictionaryMap;
        }

        if (selectorsDictionaryMap != null && !selectorsDictionaryMap.isEmpty()) {
            this.selectorsDictionary = selectorsDictionaryMap;
        }
        if (ints == null) {
            FormatLogger.setLoggers(new FormatLogger[1]);
        }
    }

    /**
     * Excluded from JSON output and from the OpenAPI schema; DurationParser.parseSeconds
     * recomputes the value from borrowInterval on every call, and nothing is cached.
     */
    @Hidden
    @JsonIgnore
    public Integer getIntervalValue() {
        return DurationParser.parseSeconds(borrowInterval);
    }

    /**
     * @return the hostId
     */
    public HostId getHostId() {
        return hostId;
    }

    /**
     * @param hostId the hostId to set
     */
    public void setHostId(HostId hostId) {
        this.hostId = hostId;
    }

    /**
     * @return the incremental
     */
    public Boolean isIncremental() {
        return incremental;
    }

    /**
     * @return the partial
     */
    public Boolean getPartial() {
        return this.partial;
    }

    /**
     * @return the desired features
     */
    public List<RequestFeatureInfo> getFeatures() {
        return this.features;
    }

    /**
     * @param features the desired features
     */
    public void setFeatures(List<RequestFeatureInfo> features) {
        this.features = features;
    }

    /**
     * @return the selectorsDictionary
     */
    public Map<String, Object> getSelectorsDictionary() {
        return selectorsDictionary;
    }

    /**
     * @return the vendorDictionary
     */
    public Map<String, Object> getVendorDictionary() {
        return vendorDictionary;
    }

    /**
     * Seven separator strings, filled once by the static initializer and read only by toString.
     */
    private static final String[] labels;

    /**
     * Builds the text in a fixed field order, with label 3 before the host id and label 6 before
     * the selectors dictionary; features are joined with no separator through each element's
     * toString, and the maps print through their own toString.
     */
    @Override
    public String toString() {
        BorrowInterval.getInts();
        String result = ((new StringBuilder()).append(labels[3]).append(this.hostId)
                .append(labels[1]).append(this.incremental)
                .append(labels[0]).append(this.borrowInterval)
                .append(labels[5]).append(this.partial)
                .append(labels[4]).append(this.features.stream().map(Object::toString).collect(Collectors.joining("")))
                .append(labels[2]).append(this.vendorDictionary)
                .append(labels[6]).append(this.selectorsDictionary))
                .append("")
                .toString();
        if (FormatLogger.getLoggers() != null) {
            BorrowInterval.setInts(new int[1]);
        }
        return result;
    }

    static {
        // decode the labels from two sources of length-prefixed chunks
        String[] decoded = new String[7];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0011';
        int index = -1;
        int key = 73;
        boolean secondSource = false;
        // Walks the source text as chunks, each preceded by a char that holds its length, except
        // the first, whose length starts in chunkLength; the loop ends at once when the current
        // source length is zero.
        while (true) {
            if (sourceLength == 0) break;
            index++;
            char[] chars = source.substring(index, index + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                // The mask depends on position modulo 7, so position 9 takes the case 2 mask
                // because 9 % 7 = 2; each char is then XORed with key XOR that mask.
                switch (position % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 72;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
            }
            // count fixes each label's index in the table, and toString relies on that order.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if text remains, the char at the new index gives the next
            // chunk length.
            if ((index += chunkLength) < sourceLength) {
                chunkLength = source.charAt(index);
                continue;
            }
            // When the first source ends, the loop switches once to the second source, which has
            // its own starting chunk length and key; the end of the second source stops the loop.
            if (secondSource) {
                break;
            }
            secondSource = true;
            source = "";
            sourceLength = "".length();
            chunkLength = '\n';
            index = -1;
            key = 75;
        }
        labels = decoded;
    }
}
