/*
 * Produces two interned string constants when the class is initialized: the static block walks a
 * length-prefixed message chunk by chunk, XOR-unmasks each chunk and assigns the results to the
 * final fields. A separate static string-table array is exposed through a setter and a getter.
 */
package com.tellenix.glservice;

/*
 * Holds two string constants. They are stored in a scrambled form and unscrambled
 * when the class is initialized.
 */
public class ConstantStrings {
    public static final String firstConstant;

    static {
        final int INITIAL_LEN_SHIFT = 0x18;
        String[] stringValues = new String[2];
        int stringIndex = 0;
        setStringTable(new String[2]);
        String message = "";
        int msgLen = "".length();
        char intSize = INITIAL_LEN_SHIFT;
        int messageIndex = -1;
        int workingKey = 127;
        while (true) {
            if (msgLen == 0) break;
            // The pre-increment skips the length char. With the first length of 24, the chunk
            // covers indices 0 to 23, index 24 holds the next chunk's length, and the next chunk
            // starts at 25.
            char[] charArray = message.substring(++messageIndex, messageIndex + intSize).toCharArray();
            int intLen = charArray.length;
            for (int intIndex = 0; intIndex < intLen; intIndex++) {
                int keyPart;
                switch (intIndex % 7) {
                    case 0:
                        keyPart = 31;
                        break;
                    case 1:
                        keyPart = 94;
                        break;
                    case 2:
                        keyPart = 3;
                        break;
                    case 3:
                        keyPart = 4;
                        break;
                    case 4:
                        keyPart = 118;
                        break;
                    case 5:
                        keyPart = 40;
                        break;
                    default:
                        keyPart = 117;
                }
                // The mask is workingKey XOR a key part that repeats every seven positions, so at
                // positions 0 and 7 it is 127^31 = 96. Applying the same XOR twice restores the
                // char.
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

        // The first unmasked chunk becomes secondConstant and the second becomes firstConstant, so
        // reordering the chunks swaps the two constants.
        secondConstant = stringValues[0];
        firstConstant = stringValues[1];
    } // end static block

    public static void setStringTable(String[] stringTable) {
        ConstantStrings.stringTable = stringTable;
    }
    
    public static String[] getStringTable() {
        return stringTable;
    }

    public static final String secondConstant;
    
    private static String stringTable[];
}
