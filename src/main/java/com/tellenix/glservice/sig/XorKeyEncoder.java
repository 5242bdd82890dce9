/*
 * Makes one random four-byte key when the class loads and XORs text with it, repeating the key
 * every four characters; getKeyBuffer hands out a direct copy of that same key.
 */
package com.tellenix.glservice.sig;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;

public class XorKeyEncoder {

    private final static Random random = new SecureRandom();
    private final static int keyLength = 4;
    private final static int minByteValue = 128;
    private final static int maxByteValue = 255;

    private static int randomInt(int min, int max) {
        // Adding one makes max inclusive: nextInt(128) + 128 gives 128 to 255.
        return random.nextInt((max - min) + 1) + min;
    }

    private static byte[] generateKey() {
        byte[] ke = new byte[keyLength];
        for (int i = 0; i < keyLength; i++) {
            // Values 128 to 255 become bytes -128 to -1.
            ke[i] = (byte) randomInt(minByteValue, maxByteValue);
        }
        return ke;
    }

    private static byte[] key = generateKey();
    
    public XorKeyEncoder() {   
    }
    
    public static ByteBuffer getKeyBuffer() {
        ByteBuffer keyBuffer = ByteBuffer.allocateDirect(key.length);
        keyBuffer.put(key);
        return keyBuffer;
    }

    public static byte[] encode(String text) {
        // One output byte per char, so chars above 255 keep only their low eight bits.
        byte[] enc = new byte[text.length()];
        int i = 0, j = 0;
        for (char tmp : text.toCharArray()) {
            // Wraps the key index, reusing key bytes 0 to 3 cyclically.
            if (j == key.length) {
                j = 0;
            }
            // Example: 'A' (0x41) with key byte 0x80 gives 0xC1.
            enc[i++] = (byte) (tmp ^ (int) key[j++]);
        }
        return enc;
    }

    static int getMinByteValue() {
        return minByteValue; 
    }

    static int getMaxByteValue() {
        return maxByteValue;
    }
}
