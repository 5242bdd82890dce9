package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Whether a server instance synchronizes with the back office: the part of
 * {@link SyncConfig} that the locally deployed sync search and sync trigger read.
 */
public interface SyncConfiguration {

	/**
	 * Verifies if synchronization is requested explicitly.
	 *
	 * @param sInstance server instance
	 * @return true, if synchronization enabled
	 */
	public boolean isSyncEnabled(GlsServerInstance sInstance);
}
