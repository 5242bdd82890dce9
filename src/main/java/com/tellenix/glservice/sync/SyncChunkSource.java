package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsClientIdAndUpdateTime;
import com.tellenix.lm.FlxException;

import java.util.List;

/**
 * Computes sync chunks for a page of clients.
 */
public interface SyncChunkSource {
	/**
	 * Computes the sync chunks for the given page of clients.
	 *
	 * @param pageOfClients the page of clients to be synced
	 * @param currentSyncState the sync session state of the server instance
	 * @return the sync chunks
	 * @throws FlxException if the chunks cannot be computed
	 */
	public List<List<Long>> fetchSyncChunks(List<GlsClientIdAndUpdateTime> pageOfClients,
			SyncSessionState currentSyncState) throws FlxException;
}
