/*
 * Writes an anchor through ASC and records whether a write succeeded since the flag was last read.
 * `updateAnchor` takes the status from a StatusCallback, and returns FATAL if ASC throws, after
 * logging the error. On SUCCESS it sets a volatile flag, which `consumeAnchorUpdated` returns and
 * clears. The owning store calls both methods while holding this tracker's monitor.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.asc.ASC;

class LocallyDeployedAnchorImplementation$AnchorUpdateTracker {

	/**
	 * Read-then-clear in consumeAnchorUpdated is two separate steps, so it is atomic only under
	 * the caller's lock on this tracker.
	 */
	private volatile boolean anchorUpdated = false;
	private static final String errorMessage;

	// Decodes the embedded message string.
	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 7) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 97;
					break;
				case 4:
					key = 12;
					break;
				case 5:
					key = 90;
					break;
				default:
					key = 60;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (40 ^ key));
		}
		errorMessage = new String(chars).intern();
	}

	public AnchorResult updateAnchor(int type, int number, byte[] data) {
		try {
			// FATAL remains the result if writeAnchor or getStatus throws.
			AnchorResult result = AnchorResult.FATAL;
			try {
				StatusCallback callback = new StatusCallback();
				new ASC().writeAnchor(callback, type, number, data);
				result = callback.getStatus();
			} catch (Exception e) {
				LocallyDeployedAnchorImplementation.getLog().error(errorMessage, e);
			}
			try {
				if (result == AnchorResult.SUCCESS) {
					// Only SUCCESS sets the flag. Other results leave an earlier true in place
					// until it is consumed.
					anchorUpdated = true;
				}
				return result;
			} catch (Exception e) {
				throw passThrough(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
    public boolean consumeAnchorUpdated() {
        boolean result = anchorUpdated;
        anchorUpdated = false;
        return result;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
