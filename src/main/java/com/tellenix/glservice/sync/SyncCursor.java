/*
 * Immutable pair of a server instance and a last sync time. The paginator returns one per page,
 * and PagedSyncTask reads it to continue syncing. The one-argument constructor takes the time from
 * the instance itself.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

public class SyncCursor {

	public final GlsServerInstance serverInstance;
	public final Timestamp lastSyncTime;
	
	public SyncCursor(GlsServerInstance newInstance, Timestamp newTime) {
		this.serverInstance = newInstance;
		this.lastSyncTime = newTime;
	}
	
	public SyncCursor(GlsServerInstance currentInstance) {
		this.serverInstance = currentInstance;
		this.lastSyncTime = currentInstance.getLastSyncTime();
	}
	
}
