/*
 * Turns a JSON scalar into a constant of the enum type this instance was created for. The text is
 * matched without regard to case by upper-casing it before Enum.valueOf. A missing parser, a value
 * with no string form, or text that names no constant all end in a JsonParseException carrying one
 * of the class's decoded message constants. EnumDeserializerModifier creates one instance for each
 * enum type Jackson asks about and passes that type in.
 */
package com.tellenix.glservice.rest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.tellenix.glservice.logging.FormatLogger;

import java.io.IOException;
import java.util.Locale;

/**
 * Customized deserializer for enumeration type. It will validate enumeration value on deserializing
 * and throw proper error with error-message.
 */
class EnumDeserializer extends JsonDeserializer<Enum> {

    /**
     * Keeps the creating modifier and the target type; reading uses only the type's raw class.
     */
    EnumDeserializer(EnumDeserializerModifier modifier, JavaType type) {
        this.modifier = modifier;
        this.type = type;
    }

    @Override
    public Enum deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        Class enumClass = type.getRawClass();
        // computeFlag gives 41 while the factory's shared depth is 0, otherwise 0.
        int flag = RestObjectMapperFactory.computeFlag();

        // getValueAsString returns null for tokens with no string form, so these are rejected
        // before valueOf is reached.
        if (jp == null || jp.getValueAsString() == null) {
            throw new JsonParseException(jp, strings[1]);
        }

        Enum value;
        try {
            // Upper-casing with Locale.ENGLISH maps "active" and "Active" alike to ACTIVE and
            // avoids locale-specific case rules; after that the name must match a constant
            // exactly.
            value = Enum.valueOf(enumClass, jp.getValueAsString().toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            // valueOf throws IllegalArgumentException for an unknown name; every exception here
            // becomes a JSON parse error for the caller.
            throw new JsonParseException(jp, strings[0]);
        }
        // The shared depth is written only when FormatLogger has loggers set; the returned
        // constant is the same either way.
        if (FormatLogger.getLoggers() != null) {
            flag++;
            RestObjectMapperFactory.setDepth(flag);
        }
        return value;
    }

    /** Modifier that creates this enumeration deserializer. */
    final EnumDeserializerModifier modifier;

    /** Java type that this deserializer can handle. */
    final JavaType type;

    /** Decoded string constants of this class. */
    private static final String[] strings;

    static {
        // decodes the string constants, stored as length-prefixed chunks
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later length is read from the character right after the
        // previous chunk.
        char chunkLength = '>';
        int position = -1;
        while (true) {
            position++;
            // Stops once the next chunk would run past the data, leaving the remaining slots of
            // decoded unset.
            if (position + chunkLength > dataLength) break;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                // Each character is XORed with 5 combined with a mask picked by its index modulo
                // 7.
                chars[index] = (char) (chars[index] ^ (5 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= dataLength) {
                break;
            }
            chunkLength = data.charAt(position);
        }
        strings = decoded;
    }
}
