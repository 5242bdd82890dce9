/*
 * Reports the size in bytes of one file inside the given database directory. The file name is
 * built once, when the class loads. The size is cached in an AtomicLong and refreshed through a
 * Guava RateLimiter, so callers that arrive between refreshes get the last stored value.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.db.DbSizeMonitor;
import com.google.common.util.concurrent.RateLimiter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

class DatabaseSizeMonitorBean implements DbSizeMonitor {

	private final static String fileName;
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with 109 combined with a key picked by its index modulo 7,
			// so index 8 uses the key for case 1.
			chars[i] = (char) (chars[i] ^ (109 ^ xorKey(i)));
		}
		fileName = new String(chars).intern();
	}

	private final Path path;

	public DatabaseSizeMonitorBean(final String dbPath) {
		path = new File(dbPath, fileName).toPath();
	}

	public long databaseSizeBytes() {
		// refresh the cached file size at most once per second; -1 if it cannot be read
    	if (rateLimiter.tryAcquire()) {
			try {
				size.set(Files.size(path));
			} catch (final IOException e) {
				size.set(-1);
			}
    	}
		return size.get();
	}

	private final AtomicLong size = new AtomicLong();
	/**
	 * tryAcquire never blocks, so a caller that misses the single permit per second just reads the
	 * current cached value.
	 */
	private RateLimiter rateLimiter = RateLimiter.create(1);

	private static int xorKey(final int position) {
		switch (position % 7) {
			case 0:
				return 47;
			case 1:
				return 63;
			case 2:
				return 91;
			case 3:
				return 117;
			case 4:
				return 126;
			case 5:
				return 53;
			default:
				return 107;
		}
	}

}
