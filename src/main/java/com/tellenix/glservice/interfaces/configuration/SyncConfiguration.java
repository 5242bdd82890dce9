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

	/**
	 * Returns synchronization interval in seconds.
	 *
	 * @return synchronization repeat interval in seconds
	 */
	public int getSyncRepeatInterval();

	/**
	 * Retries for initial connection failure.
	 *
	 * @return max sync retry attempts before abort
	 */
	public int getSyncRetryCount();

	/**
	 * Time interval between retries in seconds.
	 *
	 * @return sync retry interval in seconds
	 */
	public int getSyncRetryInterval();
}
