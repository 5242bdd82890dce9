/*
 * Holds the answer to an access request as a Jackson-mapped bean: the requesting host id, a
 * feature list, a status list, a renew interval and a correlation id. AccessRequestResponseSigner
 * serializes this object as the payload it signs. A class-wide stateCode, set to 119 when the
 * class loads and changeable through setStateCode, feeds probeState, which both this class's
 * toString and the signer's toString read. toString places the fields among entries of a
 * five-string table decoded once at class load.
 */
package com.tellenix.glservice.endpoints.api.json.access;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.endpoints.api.json.RestServedFeatureInfo;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.swagger.StatusSchema;
import com.tellenix.glservice.rest.serializers.StatusListSerializer;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.StatusList;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "AccessResponse")
public class RestApiAccessResponse {

    private HostId requestHostId;
    private List<RestServedFeatureInfo> features;
    /**
     * Boxed so the setter accepts null, while the constructor always stores a value taken from a
     * primitive int.
     */
    private Integer serverLicenseRenewInterval;
    /**
     * Written by StatusListSerializer instead of Jackson's default bean handling, and described to
     * Swagger as an array of StatusSchema items.
     */
    @JsonSerialize(using = StatusListSerializer.class)
    @ArraySchema(schema = @Schema(implementation = StatusSchema.class))
    private StatusList statusList;
    /**
     * Left out of the JSON and therefore out of any signed payload; it has no getter or setter and
     * shows up only in toString.
     */
    @JsonIgnore
    private String correlationId;

    /**
     * Stores each argument unchecked, so null lists or ids pass straight through to serialization.
     */
    public RestApiAccessResponse(final List<RestServedFeatureInfo> features, final StatusList statusList,
                                 final HostId requestHostId, final String correlationId,
                                 final int serverLicenseRenewInterval) {
        this.features = features;
        this.statusList = statusList;
        this.requestHostId = requestHostId;
        this.correlationId = correlationId;
        this.serverLicenseRenewInterval = serverLicenseRenewInterval;
    }

    public HostId getRequestHostId() {
        return this.requestHostId;
    }

    public void setRequestHostId(final HostId requestHostId) {
        this.requestHostId = requestHostId;
    }

    public StatusList getStatusList() {
        return this.statusList;
    }

    public void setStatusList(final StatusList statusList) {
        this.statusList = statusList;
    }

    public List<RestServedFeatureInfo> getFeatures() {
        return this.features;
    }

    public void setFeatures(final List<RestServedFeatureInfo> features) {
        this.features = features;
    }

    public Integer getServerLicenseRenewInterval() {
        return this.serverLicenseRenewInterval;
    }

    public void setServerLicenseRenewInterval(final Integer serverLicenseRenewInterval) {
        this.serverLicenseRenewInterval = serverLicenseRenewInterval;
    }
    /**
     * One value shared by every instance; the static initializer sets it to 119 and only
     * setStateCode changes it afterwards.
     */
    private static int stateCode;
    /**
     * Five entries built by the initializer below and used by toString as the text between field
     * values.
     */
    private static final String[] decodedStrings;

    static {
        // Decodes the string table used by this class
        String decoderData = "";
        int encodedStringLength = "".length();
        int currentOffset = 29;

        // Runs as the class loads, so probeState returns 0 from then on unless setStateCode later
        // stores 0.
        setStateCode(119);

        int maskIndex = -1;
        int stringIndex = 0;
        decodedStrings = new String[5];
        // An empty decoderData fills all five slots with the empty string and skips decoding.
        if (decoderData.isEmpty()) java.util.Arrays.fill(decodedStrings, ""); else
        decoding:
        while (true) {
            // Each pass XORs a chunk of currentOffset characters with charMethodId combined with a
            // key picked by position modulo 7, then interns and stores it.
            int charMethodId = 12;
            maskIndex += 1;
            String encryptedString = decoderData.substring(maskIndex, maskIndex + currentOffset);
            int charId = -1;
            while (true) {
                char[] encodedChars = encryptedString.toCharArray();
                int encodedCharsLength = encodedChars.length;
                for (int keyIndex = 0; encodedCharsLength > keyIndex; keyIndex++) {
                    char contentChar = encodedChars[keyIndex];
                    int keyNum;
                    switch (keyIndex % 7) {
                        case 0:
                            keyNum = 114;
                            break;
                        case 1:
                            keyNum = 43;
                            break;
                        case 2:
                            keyNum = 95;
                            break;
                        case 3:
                            keyNum = 64;
                            break;
                        case 4:
                            keyNum = 127;
                            break;
                        case 5:
                            keyNum = 57;
                            break;
                        default:
                            keyNum = 16;
                            break;
                    }
                    encodedChars[keyIndex] = (char) (contentChar ^ (charMethodId ^ keyNum));
                }
                encryptedString = new String(encodedChars).intern();
                switch (charId) {
                    case 0:
                        decodedStrings[stringIndex++] = encryptedString;
                        maskIndex += currentOffset;
                        if (maskIndex < encodedStringLength) {
                            currentOffset = decoderData.charAt(maskIndex);
                            break;
                        }
                        break decoding;
                    default:
                        decodedStrings[stringIndex++] = encryptedString;
                        maskIndex += currentOffset;
                        // The character after each chunk sets the next chunk's length; reaching
                        // encodedStringLength moves on to the second data string or stops.
                        if (maskIndex < encodedStringLength) {
                            currentOffset = decoderData.charAt(maskIndex);
                            continue decoding;
                        }
                        decoderData = "";
                        encodedStringLength = "".length();
                        currentOffset = 36;
                        maskIndex = -1;
                        break;
                }
                charMethodId = 73;
                maskIndex += 1;
                encryptedString = decoderData.substring(maskIndex, maskIndex + currentOffset);
                charId = 0;
            }
        }
    }

    @Override
    public String toString() {
        // probeState is read before concatenation; the text covers every field, correlationId
        // included, and ends with a closing brace.
        final int state = probeState();
        final String result = decodedStrings[3] + this.requestHostId + decodedStrings[1] + this.correlationId +
                decodedStrings[4] + this.features + decodedStrings[2] + this.statusList + decodedStrings[0]
                + this.serverLicenseRenewInterval + '}';
        if(QueryParamFilter.getBasePath() == null) {
            setStateCode(state + 1);
        }

        return result;
    }

    public static void setStateCode(int stateCode) {
        RestApiAccessResponse.stateCode = stateCode;
    }

    public static int getStateCode() {
        return stateCode;
    }

    /**
     * Gives 17 when stateCode is 0 and 0 for any other value; with the 119 stored at class load,
     * it returns 0.
     */
    public static int probeState() {
        return getStateCode() == 0 ? 17 : 0;
    }
}
