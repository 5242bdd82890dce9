/*
 * Holds a mutable long count as a configuration element and renders it as a decoded label prefix,
 * then the count, then a closing brace.
 */
package com.tellenix.glservice;

public class CountCounter extends ConfigElement
{
    /**
     * Stays zero after the no-argument constructor until setCount is called.
     */
    private long count;
    public CountCounter() {}

    public CountCounter(long count)
    {
        this.count = count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public long getCount()
    {
        return count;
    }

    private static final String label;

    // Decodes the toString prefix
    static
    {
        // Each char is XORed with 69 combined with a mask that cycles every seven positions. The
        // result is interned once and shared by all toString calls.
        char chars[] = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            if(i % 7 == 0)
                mask = 56;
            else if(i % 7 == 1)
                mask = 101;
            else if(i % 7 == 2)
                mask = 113;
            else if(i % 7 == 3)
                mask = 73;
            else if(i % 7 == 4)
                mask = 48;
            else if(i % 7 == 5)
                mask = 92;
            else
                mask = 115;
            chars[i] = (char) (chars[i] ^ (69 ^ mask));
        }
        label = new String(chars).intern();
    }

    @Override
    public String toString()
    {
        // For example, count 42 gives the label, then "42", then "}".
        return label + count + '}';
    }
}
