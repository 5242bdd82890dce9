package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

import java.util.StringJoiner;

public class BorrowInterval {
    public final int interval;
    public final SharedConstants.ExpirationUnits unit;

    public BorrowInterval(int interval, SharedConstants.ExpirationUnits unit) {
        this.interval = interval;
        this.unit = unit;
    }
    
    private static int[] ints;

    @Override
    public String toString() {
        return new StringJoiner(labels[2] , BorrowInterval.class.getSimpleName() + "", "")
                .add(labels[1] + interval)
                .add(labels[0] + unit)
                .toString();
    }

    private static final String[] labels;

	public static void setInts(int[] ints) {
		BorrowInterval.ints = ints;
	}

	public static int[] getInts() {
		return ints;
	}
	
    static {
        // decode the labels from length-prefixed chunks
        String[] decoded = new String[3];
        int count = 0;
        int[] initialInts = new int[5];
        String source = "";
        int sourceLength = "".length();
        setInts(initialInts);
        char chunkLength = '\u0005';
        int index = -1;
        while (true) {
            if (sourceLength == 0) break;
            index++;
            char[] chars = source.substring(index, index + chunkLength).toCharArray();
            int key = 42;
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < sourceLength) {
                chunkLength = source.charAt(index);
                continue;
            }
            break;
        }
        labels = decoded;
	}
}
