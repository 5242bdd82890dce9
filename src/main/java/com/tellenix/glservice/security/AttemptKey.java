package com.tellenix.glservice.security;

import java.util.Objects;

class AttemptKey {

    final String serverInstanceId;
    final String userName;

    private static final String[] messages;

    // Decodes the obfuscated text table.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 103;
                        break;
                    case 4:
                        key = 89;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (79 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    AttemptKey(String serverInstanceId, String userName) {
        this.serverInstanceId = serverInstanceId;
        this.userName = userName;
    }
    @Override
    public int hashCode() {
        return Objects.hash(serverInstanceId, userName);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AttemptKey) {
            AttemptKey other = (AttemptKey) obj;
            return Objects.equals(serverInstanceId, other.serverInstanceId) 
                    && Objects.equals(userName, other.userName);
        }
        return false;
    }
    @Override
    public String toString() {
        return messages[1]
                + (serverInstanceId == null ? messages[0] : serverInstanceId)
                + messages[2] + userName + "";
    }
}
