package com.tellenix.glservice.sync;

import com.tellenix.glservice.exceptions.GlsSyncException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.google.common.util.concurrent.RateLimiter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sync task of a list of instances: pages through the clients changed since
 * each instance's last sync (key set on the modification time) and sends each
 * page to the back office through the {@link KeySetSyncPaginator}.
 */
public class KeySetSyncExecutionTask implements SyncExecutionTaskInterface {

    private static final FormatLogger log = FormatLogger.getLogger(KeySetSyncExecutionTask.class);

    /** Clients sent in one sync message. */
    private static final int PAGE_SIZE = 10;

    @Autowired
    private DbService dbService;

    @Autowired
    private KeySetSyncPaginator paginator;

    private List<String> instanceIds;

    @Override
    public void execute(List<String> instanceHostUUId, boolean offline) {
        this.instanceIds = instanceHostUUId;
    }

    @Override
    public void setRateLimiter(RateLimiter rateLimiter) {
        paginator.setRateLimiter(rateLimiter);
    }

    @Override
    public void run() {
        for (String instanceId : instanceIds) {
            GlsServerInstance instance = dbService.findServerInstance(instanceId);
            if (instance == null) {
                continue;
            }
            try {
                ClientSyncQuery query = new ClientSyncQuery(instance);
                List<GlsClient> clients;
                do {
                    clients = query.fetchPage(dbService, instance, query.getLastKey(), PAGE_SIZE);
                    instance = paginator.sync(instance, clients, instance.getLastSyncTime(), log.isDebugEnabled()).serverInstance;
                } while (clients.size() == PAGE_SIZE);
            } catch (FlxException | GlsSyncException ex) {
                // the usage stays in the database and goes with the next sync the throttle allows
                log.warn(ex.getMessage());
            }
        }
    }
}
