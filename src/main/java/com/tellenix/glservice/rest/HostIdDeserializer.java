package com.tellenix.glservice.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.TextNode;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import java.io.IOException;
import java.util.Locale;

/**
 * Host id deserializer.
 */
class HostIdDeserializer extends StdDeserializer<HostId> {

    /** Decoded string constants of this class. */
    private static final String[] strings;

    /** Default constructor. */
    public HostIdDeserializer() {
        super(HostId.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HostId deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        int flag = RestObjectMapperFactory.computeFlag();
        TreeNode node = p.readValueAsTree();
        String typeStr = strings[0];
        if (node.get(strings[1]) != null) {
            typeStr = ((TextNode)node.get(strings[2])).textValue();
        }

        String hostIdStr = "";
        if (node.get(strings[3]) != null) {
            hostIdStr = ((TextNode)node.get(strings[4])).textValue();
        }

        HostId id;
        try {
            id = HostId.newInstance(HostId.parseIdType(typeStr == null ? null : typeStr.toUpperCase(Locale.US)), hostIdStr);
        } catch (FlxException e) {
            throw new JsonMappingException(p, e.getLocalizedMessage());
        }
        if (flag != 0) {
            FormatLogger.setLoggers(new FormatLogger[5]);
        }
        return id;
    }

    static {
        // decodes the string constants, stored as two blocks of length-prefixed chunks
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 66;
        boolean lastBlock = false;
        while (true) {
            position++;
            if (position + chunkLength > dataLength) break;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // continue with the second block
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 54;
            lastBlock = true;
        }
        strings = decoded;
    }
}
