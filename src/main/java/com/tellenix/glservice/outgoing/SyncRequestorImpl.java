package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.RequestIds;
import com.tellenix.glservice.exceptions.GlsSyncException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.sync.ClientSyncQuery;
import com.tellenix.glservice.sync.KeySetSyncPaginator;
import com.tellenix.glservice.sync.SyncCursor;
import com.tellenix.lm.FlxException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link SyncRequestor}: sends the clients changed since the
 * last sync of an instance to the back office, one page at a time.
 */
public class SyncRequestorImpl implements SyncRequestor {

    private static final FormatLogger log = FormatLogger.getLogger(SyncRequestorImpl.class);

    /** Clients sent in one sync message. */
    private static final int PAGE_SIZE = 10;

    @Autowired
    private DbService dbService;

    @Autowired
    private KeySetSyncPaginator paginator;

    @Override
    public void sync(String instanceId) throws FlxException {
        requestSync(instanceId, RequestIds.newRequestId());
    }

    @Override
    public void requestSync(String instanceId, String requestId) throws FlxException {
        GlsServerInstance instance = dbService.findServerInstance(instanceId);
        ClientSyncQuery query = new ClientSyncQuery(instance);
        List<GlsClient> clients;
        try {
            do {
                clients = query.fetchPage(dbService, instance, query.getLastKey(), PAGE_SIZE);
                SyncCursor cursor = paginator.sync(instance, clients, instance.getLastSyncTime(), log.isDebugEnabled());
                instance = cursor.serverInstance;
            } while (clients.size() == PAGE_SIZE);
        } catch (GlsSyncException ex) {
            // throttled after an acknowledged page: the rest goes with the next sync
            log.debug(requestId);
        }
    }
}
