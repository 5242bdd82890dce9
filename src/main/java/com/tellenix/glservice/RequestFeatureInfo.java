package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotBlank;

/**
 * Requested feature with name, version and count.
 */
@Schema(name = "RequestFeatureInfo")
public class RequestFeatureInfo {
    @Schema(description = "feature name")
    @NotBlank
    private String name;
    @Schema(description = "feature version")
    @NotBlank
    private String version;
    @Schema(description = "feature count")
    private long count;

    public RequestFeatureInfo(String name, String version, long count) {
        this.name = name;
        this.version = version;
        this.count = count;
    }

    protected RequestFeatureInfo() {
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    private static final String[] toStringLabels;

    // Decodes the labels from an encoded sequence of length-prefixed segments
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0006';
        int position = -1;
        int key = 125;
        while (true) {
            if (encodedLength == 0) break;
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        toStringLabels = decoded;
    }

    @Override
    public String toString() {
        return new StringBuffer().append(toStringLabels[0] + name).append(toStringLabels[1] + version).append(toStringLabels[2] + count).append("").toString();
    }
}
