/*
 * Turns a RestApiAccessResponse into a JWS-style signed message held in four base64url strings:
 * the payload, a protected header, an unprotected header and an RS256 signature. signResponse
 * fills them in one pass, and Jackson writes them out through the annotated getters. Until
 * signResponse runs with a non-null key, every part keeps its emptyValue default. The injected
 * ObjectMapper does all serialization, so its settings decide the exact bytes that are signed. An
 * eight-entry string table, built once when the class loads, supplies error messages, a header key
 * and the pieces of toString.
 */
package com.tellenix.glservice.endpoints.api.json.access;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultHeader;
import io.jsonwebtoken.impl.DefaultJwsHeader;
import io.jsonwebtoken.impl.TextCodec;
import io.jsonwebtoken.impl.crypto.DefaultJwtSigner;
import io.jsonwebtoken.impl.crypto.JwtSigner;
import io.swagger.v3.oas.annotations.media.Schema;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

@Schema(name = "SignedAccessResponse")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AccessRequestResponseSigner {

    /**
     * Each of the four parts starts as emptyValue and holds base64url text only after signResponse
     * completes with a non-null key.
     */
    private String protectedHeader = emptyValue;
    private String header = emptyValue;
    private String payload = emptyValue;
    private String signature = emptyValue;
    /**
     * Shared by signResponse and toBase64Json, so payload and header bytes, and therefore the
     * signature, follow this mapper's configuration.
     */
    private final ObjectMapper objectMapper;

    public AccessRequestResponseSigner(final ObjectMapper restObjectMapper) {
        super();
        this.objectMapper = restObjectMapper;
    }

    @JsonProperty("protected")
    public String getProtectedHeader() {
        return this.protectedHeader;
    }
    public void setProtectedHeader(final String protectedHeader) {
        this.protectedHeader = protectedHeader;
    }

    @JsonProperty
    public String getHeader() {
        return this.header;
    }
    public void setHeader(final String header) {
        this.header = header;
    }

    @JsonProperty
    public String getPayload() {
        return this.payload;
    }
    public void setPayload(final String payload) {
        this.payload = payload;
    }

    @JsonProperty
    public String getSignature() {
        return this.signature;
    }
    public void setSignature(final String signature) {
        this.signature = signature;
    }


    /**
     * The steps run in a fixed order: payload, protected header, header, then signature, because
     * the signing input is read back from the protectedHeader and payload fields set just before
     * it. A JsonProcessingException can come only from serializing the response; header failures
     * surface as IllegalStateException.
     */
    public void signResponse(final RestApiAccessResponse restApiAccessResponse, final GlsServerInstance instance,
                             final PrivateKey privateKey) throws FlxException, JsonProcessingException {
        String decodedPayload = emptyValue;
        // A null key returns before any field changes, so earlier values stay and instance is
        // never dereferenced.
        if (privateKey == null) {
            return;
        }
        // A null response leaves decodedPayload at emptyValue, which is still encoded and signed
        // like any other payload.
        if (restApiAccessResponse != null) {
            decodedPayload = this.objectMapper.writer().writeValueAsString(restApiAccessResponse);
        }
        this.payload = TextCodec.BASE64URL.encode(decodedPayload);
        // The protected header carries only the alg entry, fixed to RS256 to match the signer
        // built below.
        JwsHeader protectedHeader = new DefaultJwsHeader(new DefaultHeader());
        protectedHeader.setAlgorithm(SignatureAlgorithm.RS256.getValue());
        this.protectedHeader = this.toBase64Json(protectedHeader, decodedStrings[4]);

        // The unprotected header holds one entry, the identity's last-modified value, keyed by
        // decodedStrings[2]; instance must be non-null here or getIdentity throws
        // NullPointerException.
        final Map<String, Object> headerDataMap = new HashMap<>();
        final GlsIdentityData instanceIdentity = instance.getIdentity();
        headerDataMap.put(decodedStrings[2], instanceIdentity.getLastModified());
        final DefaultHeader header = new DefaultHeader(headerDataMap);
        this.header = this.toBase64Json(header, decodedStrings[0]);

        // The signing input joins the already-encoded protected header and payload with
        // emptyValue, so both fields must be assigned before this line.
        final String protectedHeaderAndPayload = this.protectedHeader + emptyValue + this.payload;
        // RS256 expects an RSA private key; sign returns the signature already base64url-encoded,
        // ready to store as is.
        JwtSigner signer = new DefaultJwtSigner(SignatureAlgorithm.RS256, privateKey);
        this.signature = signer.sign(protectedHeaderAndPayload);
    }

    /**
     * Serializes any object, here a jjwt header map, to JSON bytes and returns their base64url
     * text; a failure is rethrown unchecked with errorMessage as its message and the original
     * exception as cause.
     */
    private String toBase64Json(final Object header, final String errorMessage) throws IllegalStateException {
        byte[] headerJson;
        try {
            headerJson = this.objectMapper.writer().writeValueAsBytes(header);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(errorMessage, ex);
        }
        return TextCodec.BASE64URL.encode(headerJson);
    }

    @Override
    public String toString() {
        // The state value is read before the text is built and is used only after it.
        final int state = RestApiAccessResponse.probeState();
        // Joins the four parts, each after its own decodedStrings prefix, with decodedStrings[7]
        // as delimiter and emptyValue as prefix and suffix.
        final String result = new StringJoiner(decodedStrings[7], emptyValue, emptyValue)
                .add(decodedStrings[1] + this.protectedHeader + emptyValue)
                .add(decodedStrings[3] + this.header + emptyValue)
                .add(decodedStrings[6] + this.payload + emptyValue)
                .add(decodedStrings[5] + this.signature + emptyValue).toString();
        if (state != 0) {
            QueryParamFilter.setBasePath("");
        }
        return result;
    }

    private static final String emptyValue = "";
    /**
     * Eight entries filled once by the static initializer; signResponse uses indexes 0, 2 and 4,
     * and toString uses 1, 3, 5, 6 and 7.
     */
    private static final String[] decodedStrings;

    static {
        // Decodes the string table used by this class
        String decoderData = "";
        int encodedStringLength = "".length();
        int currentOffset = 35;
        int maskIndex = -1;
        int stringIndex = 0;
        decodedStrings = new String[8];
        // With an empty decoderData, Arrays.fill puts the empty string in all eight slots and the
        // decoding loop never runs.
        if (decoderData.isEmpty()) java.util.Arrays.fill(decodedStrings, ""); else
        decoding:
        while (true) {
            // Otherwise each pass takes currentOffset characters after maskIndex, XORs every
            // character with charMethodId combined with a key picked by its position modulo 7,
            // interns the result and stores it at the next index.
            int charMethodId = 53;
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
                            keyNum = 41;
                            break;
                        case 1:
                            keyNum = 72;
                            break;
                        case 2:
                            keyNum = 60;
                            break;
                        case 3:
                            keyNum = 23;
                            break;
                        case 4:
                            keyNum = 13;
                            break;
                        case 5:
                            keyNum = 19;
                            break;
                        default:
                            keyNum = 91;
                            break;
                    }
                    encodedChars[keyIndex] = (char) (contentChar ^ (charMethodId ^ keyNum));
                }
                encryptedString = new String(encodedChars).intern();
                switch (charId) {
                    case 0:
                        decodedStrings[stringIndex++] = encryptedString;
                        maskIndex += currentOffset;
                        // The character after each chunk gives the next chunk's length; passing
                        // encodedStringLength ends the loop.
                        if (maskIndex < encodedStringLength) {
                            currentOffset = decoderData.charAt(maskIndex);
                            break;
                        }
                        break decoding;
                    default:
                        decodedStrings[stringIndex++] = encryptedString;
                        maskIndex += currentOffset;
                        if (maskIndex < encodedStringLength) {
                            currentOffset = decoderData.charAt(maskIndex);
                            continue decoding;
                        }
                        // When the first data string is used up, decoderData is replaced and
                        // reading restarts at its start with a new chunk length, charMethodId and
                        // charId.
                        decoderData = emptyValue;
                        encodedStringLength = emptyValue.length();
                        currentOffset = 9;
                        maskIndex = -1;
                        break;
                }
                charMethodId = 32;
                maskIndex += 1;
                encryptedString = decoderData.substring(maskIndex, maskIndex + currentOffset);
                charId = 0;
            }
        }
    }
}
