/*
 * Writes a host-id string to JSON as readable text: it parses the value into HostId objects, joins
 * each as its type and value separated by commas, and writes a single JSON string. If parsing
 * raises FlxException, a fixed fallback text built once in the static initializer is written
 * instead.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import java.io.IOException;
import java.util.List;

public class HostIdListSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        try {
            // A parse failure jumps to the catch before anything reaches jgen, so the output is
            // either the full list or the fallback, never a partial list.
            List<HostId> hostids = HostIdUrlCodec.parseHostIds(value);
            StringBuilder sb = new StringBuilder();
            for(HostId h : hostids) {
                // Puts a separator before each entry but the first, so two ids give "T1 v1, T2 v2"
                // with no trailing comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(h.getType().toString());
                sb.append(' ');
                sb.append(h.getValue());
            }
            jgen.writeString(sb.toString());
        }
        catch(FlxException e) {
            jgen.writeString( unavailableText );
        }
    }

    // ********************************[ private methods + fields ]*********************************

    private static final String unavailableText;

    // decodes the text written when the host ids cannot be parsed
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        // The guard is needed because a do-while runs its body once even when the array is empty;
        // each character is XORed with 7 combined with a key picked by its position mod 7.
        if (chars.length > 0) do {
            int key;
            switch(i % 7) {
                case 0: key = 82; break;
                case 1: key = 63; break;
                case 2: key = 55; break;
                case 3: key = 116; break;
                case 4: key = 124; break;
                case 5: key = 98; break;
                default: key = 75; break;
            }
            chars[i] = (char) (chars[i] ^ (7 ^ key));
            i++;
        } while(i < chars.length);
        // intern returns the pooled String instance for this text.
        unavailableText = new String(chars).intern();
    }
}
