package com.tellenix.glservice.sync;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.exceptions.GlsSyncException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.SyncToken;
import com.tellenix.glservice.interfaces.outgoing.BinaryRequestSender;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncMessageOps;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.binary.ErrorRecord;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.PrintMode;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.util.concurrent.RateLimiter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends a sync request with the given clients and processes the sync acknowledgment.
 */
public class KeySetSyncPaginator {
	private static final FormatLogger log = FormatLogger.getLogger(KeySetSyncPaginator.class);


	@Autowired private DbService dbService;
	@Autowired private SyncMessageOps syncMessage;
	@Autowired private ServerConfiguration configuration;
	@Autowired private SyncAckTx syncAckTransactions;
    @Autowired private SyncThrottle syncThrottle;
    @Autowired private BinaryRequestSender sender;
    @Autowired private SyncHelper syncHelper;
    @Autowired private ServerInstanceHostId serverHostIds;
    @Autowired
    public AtomicInteger inflightCounterGauge;
    private Metrics metrics;
    @Autowired
	public void setMetricsUtil(Metrics metricsUtil) {
    	this.metrics = metricsUtil;
    }
    private RateLimiter rateLimiter;
    public void setRateLimiter(RateLimiter limiter) { rateLimiter = limiter;}


	private static final String[] messages;
	static {
		// decodes the message table from two encoded blocks
		final String[] msgs = new String[8];
		int mx = 0;
		String msg = "";
		int len = ""
				.length();
		int x = 11;
		int i = -1;
		int seed = 47;
		boolean lastBlock = false;
		while (true) {
			if (i + 1 + x > len) break;
			final char[] part = msg.substring(++i, i + x).toCharArray();
			for (int k = 0; k < part.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 61;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 49;
					break;
				case 4:
					key = 96;
					break;
				case 5:
					key = 68;
					break;
				default:
					key = 8;
					break;
				}
				part[k] = (char) (part[k] ^ (seed ^ key));
			}
			msgs[mx++] = new String(part).intern();
			i += x;
			if (i < len) {
				x = msg.charAt(i);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			msg = "";
			len = ""
					.length();
			x = 54;
			i = -1;
			seed = 62;
		}
		messages = msgs;
	}
	
	/**
	 * This will send a request to LFS and attempt to process any response.
	 * @param instance the server instance to sync
	 * @param clients the clients to sync with
	 * @param lastSyncTime the time of the last sync
	 * @param extraLogging whether to log the clients and the response
	 * @return the sync cursor for the instance
	 */
	public SyncCursor sync(GlsServerInstance instance, List<GlsClient> clients, Timestamp lastSyncTime, boolean extraLogging) throws FlxException {
		String lfsUrl = configuration.getLfsUrl();
        int logLevel = PriorityInstances.getLevel();
		if (lfsUrl.equals(messages[3])) 
			return new SyncCursor(instance);
		List meteredInstances = clients.isEmpty() ? null : dbService.findByType(instance, FeatureType.METERED);
		if(extraLogging) {
			for(GlsClient client: clients) {
			    GlsHostid hostid = client.getRequestHostid();
                log.fmtLicensing(messages[2], 
                        hostid.getHostidType(), 
                        hostid.getHostidValue(), 
                        TimestampConversions.formatTimestamp(client.getUpdateTime()),
                        client.getServedStatus(), 
                        client.getCorrelationId(),
                        client.getId());
				if(logLevel == 0) break;
			}
		}
		
		Timestamp lastclientupdated = new Timestamp();
		GlsClient lastClient = clients.stream().reduce((first, second) -> second).orElse(null);
		if(null != lastClient) lastclientupdated = lastClient.getUpdateTime();
		
		SyncMessageRecord message = syncMessage.buildSyncMessage(
				instance, 
				clients, 
				meteredInstances,
				lastSyncTime, 
				messages[0], 
				MessageRecord.BACK_OFFICE_ID_TYPE
				);
		
		Record.PropertyMap response = null;
		try {
			if(rateLimiter != null) {
				rateLimiter.acquire();
			}
			response = sender.send(message, lfsUrl, serverHostIds.getHostIds(instance));
		} catch (FlxException fperr) {
			// a counter whose name is absent (hidden) is not counted
			if (messages[4] != null) metrics.counter(messages[4]).increment();
			throw fperr;
		}
		
		if(response == null) {
			if(message.hasClients()) {
				log.warn(messages[6]);
			}
			return new SyncCursor(instance);
		}
		
		if(extraLogging){
			log.licensing(messages[5] + response.toString(PrintMode.COMPACT));
		}
		
		if (!response.isMessageType(PropMessageType.SYNC_ACKNOWLEDGMENT)) {
			if (messages[1] != null) metrics.counter(messages[1]).increment();
			log.fmtError(messages[7], response);
            if (response.isMessageType(PropMessageType.ERROR)) {
                ErrorRecord errorRecord = new ErrorRecord(response);
                syncThrottle.handleError(instance.getServerInstanceId(), errorRecord);
            }
			return new SyncCursor(instance);
		}
		
		// successful connection.
        syncThrottle.clearThrottle(instance.getServerInstanceId());
		
		// process the ack
		SyncAcknowledgmentRecord response2 = new SyncAcknowledgmentRecord(response);

		// process the ACK
		Timestamp time = syncHelper.processAck(response2, instance);
		
		GlsServerInstance updatedInstance = instance;
		if (null != time) {
			updatedInstance = syncAckTransactions.syncAckDbActions(updatedInstance, response2, lastclientupdated, extraLogging);
			// delays between sync ack responses when many are in progress
			// if we have 20 or fewer sync ack responses in progress, don't delay.
			if (inflightCounterGauge.intValue() > 20) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		if (syncThrottle.isThrottled(updatedInstance.getServerInstanceId())) {
			throw new GlsSyncException();
		}
		return new SyncCursor(updatedInstance, time);
	}
	
	public SyncToken createSyncToken(GlsServerInstance instance) {
		return syncWithToken(instance, new ClientSyncQuery(instance));
	}

	/**
	 * Fetches the next page of clients into the sync token.
	 * @param instance the instance, used to find the host ids.
	 * @param syncToken the object that keeps track of the current range of clients to fetch.
	 * @return the same sync token
	 */
	public SyncToken syncWithToken(GlsServerInstance instance, SyncToken syncToken) {
		ClientSyncQuery query = (ClientSyncQuery) syncToken;
		query.fetchPage(dbService, instance, query.getLastKey(), 10);
		return query;
	}

	static FormatLogger getLog() {
		return log;
	}
}
