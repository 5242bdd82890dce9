/*
 * Holds a server instance's sync session flag and its sync chunks. Identity depends only on the
 * instance's server instance id, so states with the same id are equal whatever their flag or
 * chunks. The instance, flag and chunks are all mutable. Replacing the instance changes equals and
 * hashCode, which matters while the object sits in a hash-based collection.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;

import java.util.List;
import java.util.Objects;

/**
 * Sync session state for a server instance: an active flag and its sync chunks.
 * Two states are equal when they belong to the same server instance.
 */
public class SyncSessionState {
	
	private GlsServerInstance instance;
	private boolean activeSession = false;
	/**
	 * Stores the list passed in by reference; the constructor and setter do not copy it.
	 */
	private List<List<Long>> syncChunks;
	
	public SyncSessionState(GlsServerInstance instance, boolean activeSession, List<List<Long>> chunks) {
		this.instance = instance;
		this.activeSession = activeSession;
		this.syncChunks = chunks;
	}

	public List<List<Long>> getSyncChunks() {
		return syncChunks;
	}
	
	public void setSyncChunks(List<List<Long>> chunks) {
		this.syncChunks = chunks;
	}
	
	public void setInstance(GlsServerInstance instance) {
		this.instance = instance;
	}
	
	public GlsServerInstance getInstance() {
		return instance;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		SyncSessionState that = (SyncSessionState) o;
		// Compares only server instance ids, and both instances must be non-null because
		// getInstance() is dereferenced directly. Objects.equals treats two null ids as equal.
		return Objects.equals(this.getInstance().getServerInstanceId(), that.getInstance().getServerInstanceId());
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, keeping the two methods consistent.
		return Objects.hash(this.getInstance().getServerInstanceId());
	}
	
	public boolean isActiveSession() {
		return activeSession;
	}
	
	public void setActiveSession(boolean activeSession) {
		this.activeSession = activeSession;
	}
	
	@Override
	public String toString() {
		// Concatenates the label, the flag as true or false, and the instance formatted by
		// LogFormatter.
		return label +
				Objects.toString(this.activeSession) +
				"" +
				LogFormatter.format(this.instance) +
				""
				;
	}

	/**
	 * Prefix for toString, assigned once by the static block below.
	 */
	private final static String label;

	// Decodes the string constant.
	static {
		char[] chars = "".toCharArray();
		int charCount = chars.length;
		int key = 23;
		int index = 0;
		while (true) {
			if (charCount <= index) {
				label = new String(chars).intern();
				break;
			}
			int mask;
			switch (index % 7) {
				case 0:
					mask = 110;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 44;
					break;
				case 4:
					mask = 31;
					break;
				case 5:
					mask = 114;
					break;
				default:
					mask = 53;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		}
	}

	
}
