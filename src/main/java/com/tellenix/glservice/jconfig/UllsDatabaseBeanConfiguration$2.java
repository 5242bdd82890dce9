/*
 * Extends the Tomcat JDBC pool DataSource so that close first logs a debug message and may run one
 * statement through a JdbcTemplate bound to this pool, then closes the pool itself. Both texts
 * come from closeStrings, which the static initializer fills once by splitting a packed string
 * into chunks and XOR-ing each character. Any RuntimeException from the logging or the statement
 * is swallowed, so a failing statement does not keep the pool from closing.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.logging.FormatLogger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.jdbc.core.JdbcTemplate;

class UllsDatabaseBeanConfiguration$2 extends DataSource {

	final UllsDatabaseBeanConfiguration configuration;

	@Override
	public void close() {
		// The template borrows connections from this pool, so it has to run before super.close
		// shuts the pool down.
		JdbcTemplate template = new JdbcTemplate(this);
		try {
			FormatLogger logger = UllsDatabaseBeanConfiguration._access$000();
			logger.debug(closeStrings[0]);
			if (closeStrings[1] != null) { // the closing statement is hidden: none is run
				template.execute(closeStrings[1]);
			}
		} catch (RuntimeException re) {
			// ignored
		}
		super.close();
	}

	UllsDatabaseBeanConfiguration$2(UllsDatabaseBeanConfiguration configuration) {
		super();
		this.configuration = configuration;
	}

	private static final String[] closeStrings;

	// decodes the packed strings; each chunk's length is stored before it
	static {
		String[] strings = new String[2];
		int slot = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// The first chunk is taken as 19 characters long. Each later length is read from the
		// character just before its chunk: after the first chunk, offset is 19, its length comes
		// from charAt(19), and the chunk starts at 20.
		int chunkLength = 19;
		int offset = -1;
		while (packedLength > 0) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				char c = chars[j];
				int key;
				switch (j % 7) {
				case 0:
					key = 123;
					break;

				case 1:
					key = 83;
					break;

				case 2:
					key = 58;
					break;

				case 3:
					key = 16;
					break;

				case 4:
					key = 57;
					break;

				case 5:
					key = 71;
					break;

				default:
					key = 122;
					break;
				}
				chars[j] = (char) (c ^ (47 ^ key));
			}

			// Slot 0 holds the debug message and slot 1 the statement that close runs.
			strings[slot++] = (new String(chars)).intern();
			offset += chunkLength;
			if (offset >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}

		closeStrings = strings;
	}
}
