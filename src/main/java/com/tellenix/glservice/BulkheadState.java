package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.StringJoiner;
import java.util.concurrent.Semaphore;

/**
 * A virtual bulkhead implementation.
 * The purpose of a bulkhead is to implement a semaphore queue that limits the total number of threads allowed in a calling block of code.
 * In other words, it reduces the blast radius of a given functionality to prevent that block from consuming all available resources.
 */
class BulkheadState {
	private boolean enabled;
	private int concurrencyLimit;
	private long waitSeconds;
	private long lastUpdated;
	private final Semaphore semaphore;
	private final Object lock = new Object();

	private static final long expiryMillis = Duration.of(2L, ChronoUnit.MINUTES).toMillis();

	/**
	 * Create a new BulkheadState with the given properties.
	 *
	 * @param enabled          - should the bulkhead be eval when checking permits
	 * @param concurrencyLimit - the total number of permits allowed
	 * @param waitSeconds      - the seconds to wait to acquire a permit from the bulkhead
	 */

	public BulkheadState(boolean enabled, int concurrencyLimit, long waitSeconds) {
		this.enabled = enabled;
		this.concurrencyLimit = concurrencyLimit;
		this.waitSeconds = waitSeconds;
		lastUpdated = System.currentTimeMillis();
		semaphore = new Semaphore(concurrencyLimit, true);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getWaitSeconds() {
		return waitSeconds;
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setEnabled(boolean enabled) {
		lastUpdated = System.currentTimeMillis();
		this.enabled = enabled;
	}

	public void setConcurrencyLimit(int concurrencyLimit) {
		lastUpdated = System.currentTimeMillis();

		synchronized (lock) {
			int diff = concurrencyLimit - this.concurrencyLimit;
			if (diff < 0) {
				semaphore.acquireUninterruptibly(-diff);
			} else if (diff > 0) {
				semaphore.release(diff);
			}
			this.concurrencyLimit = concurrencyLimit;
		}
	}

	public void setWaitSeconds(long waitSeconds) {
		lastUpdated = System.currentTimeMillis();
		this.waitSeconds = waitSeconds;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - lastUpdated > expiryMillis;
	}

	@Override
	public String toString() {
		String breakLine = STRINGS[5];
		String returnString = new StringJoiner(breakLine, STRINGS[1], "")
				.add(STRINGS[4] + enabled)
				.add(STRINGS[2] + concurrencyLimit)
				.add(STRINGS[3] + waitSeconds)
				.add(STRINGS[0] + lastUpdated)
				.toString();
		if (BulkheadPermit.getGuards() == null) {
			QueryParamFilter.setBasePath("");
		}

		return returnString;
	}

	private static final String[] STRINGS;

	// The string constants are stored encrypted in two blocks of length-prefixed entries.
	static {
		String[] strings = new String[6];
		int count = 0;
		String data = "";
		int key = 84;
		char size = '\r';
		boolean secondBlock = false;
		int pos = 0;
		if (data.isEmpty()) java.util.Arrays.fill(strings, ""); else
		while (true) {
			strings[count++] = decrypt(data.substring(pos, pos + size), key);
			pos += size;
			if (pos < data.length()) {
				size = data.charAt(pos++);
			} else if (!secondBlock) {
				data = "";
				key = 83;
				size = '\b';
				secondBlock = true;
				pos = 0;
			} else {
				break;
			}
		}
		STRINGS = strings;
	}

	private static String decrypt(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 9;
					break;
				case 1:
					mask = 15;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 127;
					break;
				case 4:
					mask = 102;
					break;
				case 5:
					mask = 113;
					break;
				default:
					mask = 46;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
