/*
 * Adds debug logging to table sequence allocation: after the superclass allocates a block of
 * values for a sequence name and size, the returned vector is written to the logger of
 * EntitySequence, preceded by a prefix string built once when the class loads.
 * EntitySequence.createSequence returns this subclass instead of a plain TableSequence only when
 * its debug flag is set.
 */
package com.tellenix.glservice.entities;

import java.util.Vector;

import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.sequencing.TableSequence;

/**
 * 
 * Table sequence logging every generated block of values
 *
 */
class EntitySequence$VerboseTableSequence extends TableSequence {

	private static final String debugPrefix;

	// decodes the log message prefix
	static {
		// The prefix is built by XOR-ing each char with 72 combined with a key that cycles through
		// seven values by index mod 7, then interned so every log call shares one instance.
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 7) {
			case 0:
				key = 4;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 114;
				break;
			case 4:
				key = 9;
				break;
			case 5:
				key = 19;
				break;
			default:
				key = 90;
				break;
			}
			chars[index] = (char) (chars[index] ^ (72 ^ key));
		}
		debugPrefix = new String(chars).intern();
	}

	public EntitySequence$VerboseTableSequence(String name, String table, String nameColumn, String countColumn) {
		super(name, table, nameColumn, countColumn);
	}

	@Override
	public Vector getGeneratedVector(Accessor accessor, AbstractSession writeSession, String seqName, int size) {
		// Logging runs after the superclass call, so the logged vector is exactly the one returned
		// to the caller.
		Vector result = super.getGeneratedVector(accessor, writeSession, seqName, size);
		EntitySequence.getLog().debug(debugPrefix + result);
		return result;
	}
}
