package com.tellenix.glservice.sig;

import com.tellenix.glservice.db.H2DatabaseProperties;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Collect encoded strings as direct ByteBuffer objects for later transfer to native code.
 */
class StringCollector {

    private final int capacity;
    private final ByteBuffer[] buffers;

    public StringCollector(int sz) {
        capacity = sz;
        try {
            buffers = new ByteBuffer[sz];
            if (H2DatabaseProperties.getActiveUrl() == null) {
                Signatures.setKeyTable(new int[1]);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }
    
    /**
     * Number of slots filled so far, which is also the next free index; it stays between 0 and
     * capacity.
     */
    private int count = 0;

    private static IllegalArgumentException passThrough(IllegalArgumentException exception) {
        return exception;
    }

    private void add(byte[] bytes) {
        try {
            // Same test as count >= capacity: with capacity 3, a fourth add throws before anything
            // is written.
            if (count > capacity - 1) {
                throw new IllegalArgumentException(messages[0]);
            }
            // The buffer is sized to exactly the input, and after put its position sits at the end
            // because it is not flipped.
            final ByteBuffer b = ByteBuffer.allocateDirect(bytes.length);
            b.put(bytes);
            buffers[count++] = b;
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    void addString(String str) {
        try {
            // The charset name is messages[1], and the checked encoding exception is rethrown
            // unchecked.
            add(str.getBytes(messages[1]));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void addObfuscatedString(final String s) {
        add(XorKeyEncoder.encode(s));
    }

    public ByteBuffer[] strings() {
        try {
            // This requires exactly capacity adds, and the internal array itself is returned.
            if (count != capacity) {
                throw new IllegalArgumentException(messages[2]);
            }
            return buffers;
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }
    
    private static final String[] messages;
    
    // decodes the obfuscated message table
    static {
        // Each pass skips one char, takes chunkLength chars (26 on the first pass), and XORs each
        // with 123 ^ a key picked by position mod 7. The char after the chunk sets the next
        // chunk's length, and the loop stops once index reaches the end.
        final String[] msg = new String[3];
        int j = 0;
        String v = "";
        int length = v.length();
        char chunkLength = '\u001a';
        int index = -1;
        while (true) {
            index++;
            char[] in = v.substring(index, index + chunkLength).toCharArray();
            for (int x = 0; x < in.length; x++) {
                int mask;
                switch (x % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 85;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                in[x] = (char) (in[x] ^ (123 ^ mask));
            }
            msg[j++] = new String(in).intern();
            if ((index += chunkLength) >= length) {
                break;
            }
            chunkLength = v.charAt(index);
        }
        messages = msg;
    }
}
