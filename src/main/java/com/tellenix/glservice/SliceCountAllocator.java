package com.tellenix.glservice;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SliceCountAllocator {
    private static final long UNCOUNTED_SLICE = Long.MAX_VALUE;
	public static final long NUM_SLICE_COUNT_RECORDS = Long.getLong("".intern(), 10);
    
    /**
     * Create a list of 1 or more CountAllocations able to handle a feature slice with the given count
     * @param sliceCount count in the slice
     * @param checkoutCount quantity already in use, can be 0, 1 or more
     * @return a list of CountAllocations that can handle the sliceCount and checkoutCount
     */
    public static List<CountAllocations> allocate(long sliceCount, long checkoutCount) {
    	List<CountAllocations> slices=new ArrayList<>();
		if (sliceCount==0) {
	    	for (int i=0;i<NUM_SLICE_COUNT_RECORDS;i++) slices.add(new CountAllocations(0, 0));
		} else if (sliceCount==SliceCountAllocator.UNCOUNTED_SLICE) {
	    	for (int i=0;i<NUM_SLICE_COUNT_RECORDS;i++) slices.add(new CountAllocations(0, SliceCountAllocator.UNCOUNTED_SLICE));
    	} else if (sliceCount<=NUM_SLICE_COUNT_RECORDS) {
	    	for (int i=0;i<sliceCount;i++) slices.add(new CountAllocations(0, 1 ));
    	} else {
    		final long basicSliceCount = sliceCount/NUM_SLICE_COUNT_RECORDS;
    		long currSliceCount=sliceCount;
    		for (int i=0;i<NUM_SLICE_COUNT_RECORDS-1;i++) {
    			slices.add(new CountAllocations(0, basicSliceCount));
    			currSliceCount-=basicSliceCount;
    		}
    		slices.add(new CountAllocations(0, currSliceCount));
    	}
    	if (checkoutCount>0) {
    		long remainingCount=checkoutCount;
    		for (CountAllocations act: slices) {
    			remainingCount=act.take(remainingCount);
    			if (remainingCount<=0) break;
    		}
    		if (remainingCount>0) {
    			slices.get(slices.size()-1).forcedTake(remainingCount);
    		}
    	}

		return slices;
    }

    public static class CountAllocations {
    	private long usedCount;
    	private final long usedCountLimit;

		private static final String[] strings;

		static {
			// the toString texts are stored XOR-encoded, each part preceded by its length
			String[] decoded = new String[3];
			int index = 0;
			String packed = "";
			int partLength = '\n';
			int pos = -1;
			setUncounted(false);
			if (!packed.isEmpty()) do {
				pos++;
				decoded[index++] = decode(packed.substring(pos, pos + partLength).toCharArray());
				pos += partLength;
				if (pos < packed.length()) partLength = packed.charAt(pos);
			} while (pos < packed.length());
			strings = decoded;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 103;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 57;
						break;
					case 3:
						mask = 29;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 34;
						break;
				}
				chars[i] = (char) (chars[i] ^ (44 ^ mask));
			}
			return new String(chars).intern();
		}

    	CountAllocations(long usedCount, long usedCountLimit) {
    		this.usedCount=usedCount;
    		this.usedCountLimit=usedCountLimit;
		}
		
    	/**
    	 * Get the count quantity in use
    	 * @return the count quantity in use
    	 */
    	public long getUsedCount() {
    		return usedCount;
    	}
    	
    	
    	/**
    	 * Get the count quantity that after that, it will be forbidden to get more 
    	 * @return the count quantity that after that, it will be forbidden to get more 
    	 */
    	public long getUsedCountLimit() {
    		return usedCountLimit;
    	}

    	
    	/**
    	 * Take some count , if the limit permits it
    	 * @param takeCount quantity to take
    	 * @return the remaining quantity not taken because of capacity limit
    	 */
    	public long take(long takeCount) {
    		usedCount=Math.min(usedCountLimit, takeCount);
    		return takeCount-usedCount;
    	}


    	/**
    	 * Take some count, even if the limit is being exceeded
    	 * @param takeCount quantity to take
    	 */
    	public void forcedTake(long takeCount) {
    		usedCount+=takeCount;
    	}

		@Override
		public String toString() {
			return new StringJoiner(strings[1],"","").
					add(strings[0]+usedCount).
					add(strings[2]+usedCountLimit).
					toString();
					
		}


		private static boolean uncounted;

		public static void setUncounted(boolean uncounted) {
			CountAllocations.uncounted = uncounted;
		}

		public static boolean isUncounted() {
			return uncounted;
		}

		public static boolean isCounted() {
			return !isUncounted();
		}
    }
}
