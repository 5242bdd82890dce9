package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.validators.DictionarySpecification;
import com.tellenix.glservice.validators.HostIdNotNullSpecification;
import com.tellenix.glservice.validators.SelectorsDictionarySpecification;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contains input to preview request
 */
@Schema(name = "PreviewRequest")
public class PreviewRequest {
    @Schema(description = "Source HostID")
    @HostIdNotNullSpecification
    private HostId hostId;
    @Schema(description = "desired features")
    private List<RequestFeatureInfo> features = new ArrayList<>();
    @Schema(description = "feature selector dictionary, expressed as map")
    @SelectorsDictionarySpecification
    private Map<String, Object> selectorsDictionary = new HashMap<>();
    @Schema(description = "vendor dictionary, expressed as map")
    @DictionarySpecification(deepDictionary = true)
    private Map<String, Object> vendorDictionary = new HashMap<>();

    public HostId getHostId() {
        return hostId;
    }

    public void setHostId(HostId hostId) {
        this.hostId = hostId;
    }

    public List<RequestFeatureInfo> getFeatures() {
        return features;
    }

    public void setFeatures(List<RequestFeatureInfo> features) {
        this.features = features;
    }

    public Map<String, Object> getVendorDictionary() {
        return vendorDictionary;
    }

    public Map<String, Object> getSelectorsDictionary() {
        return selectorsDictionary;
    }

    @JsonCreator
    public PreviewRequest(@JsonProperty(value = "hostId", required = true) HostId hostId,
                          @JsonProperty("features") List<RequestFeatureInfo> features,
                          @JsonProperty("selectorsDictionary") Map<String, Object> selectorsDictionaryMap,
                          @JsonProperty("vendorDictionary") Map<String, Object> vendorDictionaryMap) {
        this.hostId = hostId;
        if (features != null) {
            this.features = features;
        }
        if (selectorsDictionaryMap != null && !selectorsDictionaryMap.isEmpty()) {
            this.selectorsDictionary = selectorsDictionaryMap;
        }
        if (vendorDictionaryMap != null && !vendorDictionaryMap.isEmpty()) {
            this.vendorDictionary = vendorDictionaryMap;
        }
    }

    private static final String[] toStringLabels;

    // Decodes the labels from two encoded sources, each a sequence of length-prefixed segments
    static {
        String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0013';
        int position = -1;
        int key = 124;
        boolean lastPart = false;
        while (true) {
            if (encodedLength == 0) break;
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u000b';
            position = -1;
            key = 42;
            lastPart = true;
        }
        toStringLabels = decoded;
    }

    @Override
    public String toString() {
        return toStringLabels[1] + hostId +
        
        toStringLabels[2] + features.stream().map(Object::toString).collect(Collectors.joining(""))
        + toStringLabels[3] + selectorsDictionary + toStringLabels[0] + vendorDictionary + "";
    }
}
