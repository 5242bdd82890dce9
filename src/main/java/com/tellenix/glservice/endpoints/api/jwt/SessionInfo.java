/*
 * Holds a user and an issue string as a small immutable value, and offers a static helper for
 * reading optional text fields from Jackson JSON nodes.
 */
package com.tellenix.glservice.endpoints.api.jwt;

import com.fasterxml.jackson.databind.JsonNode;

class SessionInfo {
    public final String user;
    public final String issue;

    /**
     * Two text fragments built once at class load; toString places index 1 before the user and
     * index 0 between the user and the issue.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\t';
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 17;
                        break;
                    case 5:
                        key = 90;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (59 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                // each further segment is preceded by its length
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    public SessionInfo(String user, String issue) {
        this.user = user;
        this.issue = issue;
    }

    /**
     * Returns defaultValue when the node is null, the key is absent, the value is not a JSON
     * string, or the string is empty; for example {"a":5} and {"a":""} with key "a" and default
     * "x" both give "x".
     */
    public static String getTextOrDefault(JsonNode node, String key, String defaultValue) {
        if (node != null) {
            JsonNode newNode = node.get(key);
            if (newNode != null && newNode.isTextual()) {
                String text = newNode.asText();
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes and the result ends with a closing brace;
        // StringBuilder appends a null user or issue as the text null.
        StringBuilder result = new StringBuilder();
        result.append(messages[1])
                .append(this.user)
                .append('\'')
                .append(messages[0])
                .append(this.issue)
                .append('\'')
                .append('}');

        return result.toString();
    }
}
