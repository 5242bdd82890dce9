/*
 * An unchecked exception that reports a command-line usage error. It carries a message and a flag
 * that chooses between short and full help. A static initializer builds a 59-entry line table once
 * per class load. print writes the message and then picks lines from that table by index in a
 * fixed order. YamlConfiguration.isFlagSet() decides whether the full help ends with entry 0.
 */
package com.tellenix.glservice.main;

public class CmdlineOptionImpl$UsageException extends RuntimeException
{
    /**
     * Set only by the public constructor; when true, print adds the long help section before the
     * closing line.
     */
    private boolean full;

	/**
	 * Filled once by the static initializer; print reads it by index, so every index it uses must
	 * stay below the array length of 59.
	 */
	private static final String[] usageLines;

    // Decodes the two packed string tables into the usage lines.
    static
    {
        // Sized 59 because print reads indices up to 58.
        String[] lines = new String[59];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Held as a char whose code is used as a length; each later chunk length is read from the
        // char just before that chunk.
        char chunkLength = '4';
        int pos = -1;
        // Combined with a mask that repeats every 7 characters.
        int key = 57;
        boolean secondTable = false;
        while (packed.length() > 0)
        {
            // pos starts at -1, so this first increment points at index 0 and a chunk starts right
            // away; later it steps past the length char.
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int mask;
                switch (j % 7)
                {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 30;
                        break;
                    case 5:
                        mask = 118;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                // XOR with key ^ mask; applying the same step twice gives back the original char.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interned so that equal lines share one String instance.
            lines[count++] = new String(chars).intern();
            // Example: a chunk of length n at 0 sets pos to n, charAt(n) gives the next length,
            // and the increment at the loop top moves the next chunk to n + 1.
            if ((pos += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The first table's end switches to the second table; the second table's end stops the
            // loop.
            if (secondTable)
            {
                break;
            }
            secondTable = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '%';
            // Reset to -1 so that the increment at the loop top starts the second table at index
            // 0.
            pos = -1;
            key = 68;
        }
        usageLines = lines;
    }

    public CmdlineOptionImpl$UsageException(String s, boolean flag)
    {
        super(s);
        full = flag;
    }

    /**
     * Leaves the message null and full false, so print gives the short help.
     */
    protected CmdlineOptionImpl$UsageException()
    {
    }

    public void print()
    {
        System.err.println(getMessage());
        System.err.println();
        String[] a = usageLines;
        System.err.println(a[13]);
        System.err.println();
        System.err.println(a[55]);
        // Read in both modes, but it is only checked inside the full branch.
        boolean flagSet = YamlConfiguration.isFlagSet();
        System.err.println(a[35]);
        System.err.println(a[9]);
        System.err.println(a[22]);
        System.err.println(a[17]);
        System.err.println(a[4]);
        System.err.println(a[38]);
        System.err.println(a[10]);
        System.err.println(a[54]);
        System.err.println(a[57]);
        System.err.println(a[49]);
        System.err.println(a[41]);
        System.err.println(a[45]);
        System.err.println();
        if (full)
        {
            System.err.println(a[20]);
            System.err.println();
            System.err.println(a[50]);
            System.err.println();
            System.err.println(a[47]);
            System.err.println();
            System.err.println(a[42]);
            System.err.println(a[7]);
            System.err.println(a[51]);
            System.err.println();
            System.err.println(a[21]);
            System.err.println(a[34]);
            System.err.println(a[43]);
            System.err.println();
            System.err.println(a[32]);
            System.err.println();
            System.err.println(a[18]);
            System.err.println(a[14]);
            System.err.println(a[29]);
            System.err.println(a[44]);
            System.err.println();
            System.err.println(a[16]);
            System.err.println(a[19]);
            System.err.println(a[39]);
            System.err.println(a[53]);
            System.err.println();
            System.err.println(a[48]);
            System.err.println(a[31]);
            System.err.println(a[40]);
            System.err.println();
            System.err.println(a[26]);
            System.err.println(a[1]);
            System.err.println();
            System.err.println(a[30]);
            System.err.println(a[12]);
            System.err.println();
            System.err.println(a[23]);
            System.err.println(a[52]);
            System.err.println();
            System.err.println(a[46]);
            System.err.println(a[2]);
            System.err.println();
            System.err.println(a[28]);
            System.err.println(a[37]);
            System.err.println();
            System.err.println(a[3]);
            System.err.println(a[24]);
            System.err.println();
            System.err.println(a[27]);
            System.err.println(a[8]);
            System.err.println();
            System.err.println(a[15]);
            System.err.println(a[11]);
            System.err.println();
            System.err.println(a[56]);
            System.err.println(a[33]);
            System.err.println();
            System.err.println(a[5]);
            System.err.println(a[25]);
            System.err.println();
            System.err.println(a[36]);
            System.err.println(a[6]);
            System.err.println();
            System.err.println();
            System.err.println(a[58]);
            // In full mode, entry 0 is printed only when the flag is set.
            if (!flagSet)
            {
                return;
            }
        }
        // In short mode this line is always reached.
        System.err.println(usageLines[0]);
    }
}
