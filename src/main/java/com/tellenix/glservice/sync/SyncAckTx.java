/*
 * Declares one database step for a sync ack, taking the server instance, ack, record-fetch time
 * and offline flag, and returning a GlsServerInstance.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.Timestamp;

public interface SyncAckTx {

	public GlsServerInstance syncAckDbActions(
			GlsServerInstance instance,
            SyncAcknowledgmentRecord ack,
            Timestamp whenRecordsFetched,
            boolean offlineSync);

}
