package com.tellenix.glservice;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generate a string token. Uses a cryptographically secure pseudo-random number
 * generator. Must call TokenGenerator.nextToken() to get the next token.
 *
 */
public class TokenGenerator {
    private TokenGenerator() {}
    
    /**
     * Return a 12 character string token.
     * 
     * @return a 12 character string token
     */
    public static String nextToken()  {
        /*
         * The logic is:
         * 1) Get a 64 bit random number.
         * 2) Convert that number to a string in radix 34
         * 3) Make all the characters upper case
         * 4) Replace I, O and - with Y, Z and M
         * 5) Put the prefix string in front and cut out 12 characters
         */
        String randomNumStr = Long.toString(random.nextLong(), 34).toUpperCase()
                .replace('I', 'Y')
                .replace('O', 'Z')
                .replace('-', 'M');
        int origLength = randomNumStr.length();
        
        return (decodedStrings[1] + randomNumStr).substring(origLength - 1, origLength + 11);
    }
        
    private static SecureRandom random = null;
    private static final String[] decodedStrings;

    static {
        String[] stringValues = new String[2];
        int stringIndex = 0;
        String message = "";
        int msgLen = "".length();
        char intSize = '\b';
        int messageIndex = -1;
        int workingKey = 34;
        while (true) {
            if (msgLen == 0) break;
            char[] charArray = message.substring(++messageIndex, messageIndex + intSize).toCharArray();
            int intLen = charArray.length;
            for (int intIndex = 0; intIndex < intLen; intIndex++) {
                int keyPart;
                switch (intIndex % 7) {
                    case 0:
                        keyPart = 12;
                        break;
                    case 1:
                        keyPart = 112;
                        break;
                    case 2:
                        keyPart = 34;
                        break;
                    case 3:
                        keyPart = 97;
                        break;
                    case 4:
                        keyPart = 77;
                        break;
                    case 5:
                        keyPart = 5;
                        break;
                    default:
                        keyPart = 59;
                }
                charArray[intIndex] = (char) (charArray[intIndex] ^ (workingKey ^ keyPart));
            }
            stringValues[stringIndex++] = new String(charArray).intern();
            if ((messageIndex += intSize) < msgLen) {
                // the length of the next chunk is stored just before it
                intSize = message.charAt(messageIndex);
            } else {
                break;
            }
        }
        decodedStrings = stringValues;

        try {
            if (decodedStrings[0] != null) random = SecureRandom.getInstance(decodedStrings[0]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        
    } // end static initializers

}
