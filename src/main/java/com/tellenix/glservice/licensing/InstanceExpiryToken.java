package com.tellenix.glservice.licensing;

import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ExpiryToken;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;

/**
 * Progress of the client expiry of one server instance: the expired clients are loaded in
 * batches, each client once, until a batch comes back short.
 */
class InstanceExpiryToken implements ExpiryToken {

    static final int BATCH_SIZE = 100;

    private final GlsServerInstance instance;
    private final Set<Long> seen = new HashSet<>();
    private boolean complete;
    private int returnedCount;
    private Date nextExpiry;
    private Timestamp lastTimestamp;

    InstanceExpiryToken(GlsServerInstance instance) {
        this.instance = instance;
    }

    /**
     * @return the next batch of the instance's clients that expired before the update time and
     * have not been returned, leaving out those loaded before
     */
    List<GlsClient> loadExpiredClients(DbService dbService, GlsServerInstance serverInstance, Timestamp updateTime) {
        Date now = updateTime.toDate();
        returnedCount = 0;
        lastTimestamp = updateTime;
        List<GlsClient> expired;
        try (StreamSource<? extends GlsClient> clients = dbService.pageClientsSorted(serverInstance, Sort.unsorted(), BATCH_SIZE)) {
            expired = clients.stream()
                    .filter(c -> !Boolean.TRUE.equals(c.getConcurrentReturned()) && c.getExpires() != null
                            && c.getExpires().before(now))
                    .filter(c -> seen.add(c.getId()))
                    .limit(BATCH_SIZE)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        complete = expired.size() < BATCH_SIZE;
        return expired;
    }

    void clientReturned(GlsClient client) {
        returnedCount++;
    }

    /**
     * Keeps the earliest expiry of the clients not returned yet.
     */
    void recordNextExpiry(Date expiry) {
        if (expiry != null && (nextExpiry == null || expiry.before(nextExpiry))) {
            nextExpiry = expiry;
        }
    }

    Timestamp getLastTimestamp() {
        return lastTimestamp;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public int getReturnedCount() {
        return returnedCount;
    }
}
