/*
 * Configures sequencing for an EclipseLink session: each customize call registers one sequence on
 * the session login and turns on external connection pooling. The database identity is resolved
 * once per instance and cached. It is usually the platform class name, but for one platform it is
 * the JDBC product name read through the JNDI data source. That identity is matched against
 * entries of a lookup array to choose between a preallocating table sequence and native sequences.
 * The lookup array and the debug flag are filled by a static block at class load, before any
 * instance can run customize.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.logging.FormatLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sequencing.NativeSequence;
import org.eclipse.persistence.sequencing.QuerySequence;
import org.eclipse.persistence.sequencing.TableSequence;
import org.eclipse.persistence.sessions.Connector;
import org.eclipse.persistence.sessions.JNDIConnector;
import org.eclipse.persistence.sessions.Session;

/**
 * 
 * Sequence table manager
 *
 */
public class EntitySequence implements SessionCustomizer {

	private static final FormatLogger log = FormatLogger.getLogger(EntitySequence.class);

	private static final int SEQUENCE_SIZE = 200;
	/**
	 * Cached per instance after the first customize call; volatile so a value written by one
	 * thread is visible to others.
	 */
	private volatile String dbIdentity = null;
	private static final boolean SEQUENCE_DEBUG;
	private static final String[] lookupStrings;

	@Override
	public void customize(final Session session) throws Exception {

		// When this context is non-null, the table branch and the conditional native branch skip
		// registration and control falls through to the default native sequence.
		String ctx = GlsFeatureSliceEntity.getContext();

		if (null == dbIdentity) {
			dbIdentity = detectDatabaseIdentity(session);
		}

		String identity = dbIdentity;
		// Stays -1 when the identity matches none of the five lookup entries, which sends control
		// straight to the default branch.
		int kind = -1;
		if (identity.equals(lookupStrings[3])) {
			kind = 0;
		} else if (identity.equals(lookupStrings[12])) {
			kind = 1;
		} else if (identity.equals(lookupStrings[14])) {
			kind = 2;
		} else if (identity.equals(lookupStrings[9])) {
			kind = 3;
		} else if (identity.equals(lookupStrings[6])) {
			kind = 4;
		}

		QuerySequence seq;

		switch (kind) {
		case 0:
		case 1:
			// Kinds 0 and 1 use a table sequence that starts at 200, preallocates 200 values per
			// block and runs its allocation in its own transaction; it is registered only when no
			// context is set.
			seq = createSequence(lookupStrings[13], lookupStrings[7], lookupStrings[0], lookupStrings[2]);
			seq.setInitialValue(SEQUENCE_SIZE);
			seq.setShouldUseTransaction(true);
			seq.setPreallocationSize(SEQUENCE_SIZE);
			if (null == ctx) {
				session.getLogin().addSequence(seq);
				session.getLogin().setUsesExternalConnectionPooling(true);
				return;
			}
			// falls through when a context is set
		case 2:
			// Reached for kind 2, or for kinds 0 and 1 when a context is set; a native sequence
			// with preallocation 100 and third argument false is registered only if a system
			// property equals a lookup entry and no context is set, otherwise control falls to the
			// default.
			if (lookupStrings[5].equals(System.getProperty(lookupStrings[4]))) {
				NativeSequence nseq = new NativeSequence(lookupStrings[1], 100, false);
				if (null == ctx) {
					session.getLogin().addSequence(nseq);
					session.getLogin().setUsesExternalConnectionPooling(true);
					return;
				}
			}
		case 3:
		case 4:
		default:
			// Reached for kinds 3 and 4, for unmatched identities (-1), and for any earlier branch
			// that did not return; this native sequence also preallocates 100 but passes true as
			// the third argument.
			NativeSequence nseq = new NativeSequence(lookupStrings[1], 100, true);
			session.getLogin().addSequence(nseq);
			session.getLogin().setUsesExternalConnectionPooling(true);

		}
	}

	/**
	 * Returns the platform's simple class name, unless it equals lookup entry 11 and the connector
	 * is a JNDIConnector; in that case it opens a connection from the data source and returns the
	 * product name plus lookup entry 8. An SQLException falls back to the class name, and
	 * try-with-resources closes the connection.
	 */
	private String detectDatabaseIdentity(final Session session) {
		String platformClass = session.getPlatform().getClass().getSimpleName();
		if (lookupStrings[11].equals(platformClass)) {
			final Connector conn = session.getLogin().getConnector();
			if (conn instanceof JNDIConnector) {
				final JNDIConnector jconn = (JNDIConnector) conn;
				final DataSource ds = jconn.getDataSource();
				try (Connection connection = ds.getConnection()) {
					DatabaseMetaData metaData = connection.getMetaData();
					return metaData.getDatabaseProductName() + lookupStrings[8];
				} catch (SQLException e) {
					return platformClass;
				}
			}
		}
		return platformClass;
	}

	/**
	 * Both variants get the same arguments; the debug flag only adds logging of each allocated
	 * block.
	 */
	private static TableSequence createSequence(String name, String table, String nameColumn, String countColumn) {
		if (SEQUENCE_DEBUG) {
			return new EntitySequence$VerboseTableSequence(name, table, nameColumn, countColumn);
		}

		return new TableSequence(name, table, nameColumn, countColumn);
	}

	/**
	 * Package-private so the verbose subclass can log through the same logger.
	 */
	static FormatLogger getLog() {
		return log;
	}

	// decodes the lookup strings, stored in two blocks of length-prefixed chunks
	static {
		// Reads data in chunks: the first chunk's length is given, and each later length is the
		// char right after the previous chunk. Each char is XOR-ed with seed combined with a
		// seven-value cycling key. When the first block ends, a second block with its own first
		// length and seed is read, then the loop stops; results fill the 15 slots in order.
		String[] strings = new String[15];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 8;
		int seed = 121;
		int pos = -1;
		boolean lastBlock = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 58;
					break;
				case 4:
					key = 73;
					break;
				case 5:
					key = 37;
					break;
				default:
					key = 124;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
			}
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 12;
			seed = 99;
			pos = -1;
			lastBlock = true;
		}
		lookupStrings = strings;
		// Boolean.getBoolean is true only if the system property named by lookup entry 10 equals
		// "true", ignoring case; this must come after lookupStrings is assigned.
		SEQUENCE_DEBUG = Boolean.getBoolean(lookupStrings[10]);
	}

}
