package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.dbservice.CursorType;
import com.tellenix.glservice.interfaces.dbservice.SyncToken;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * A query that fetches the clients of a server instance page by page along a key, the cursor:
 * each page starts after the key of the last client of the page before. It is the sync token a
 * client sync hands back to fetch its next page; subclasses fetch the pages.
 */
public abstract class ClientPageQuery implements SyncToken {

    private final CursorType cursorType;
    private Timestamp lastKey;
    private int lastPageSize;

    /**
     * @param instance the server instance whose clients are paged
     * @param startKey the key the first page starts after
     * @param cursorType the key the query moves along
     */
    protected ClientPageQuery(GlsServerInstance instance, Timestamp startKey, CursorType cursorType) {
        this.cursorType = cursorType;
        this.lastKey = startKey;
    }

    /**
     * @return the key of the last client fetched, or the start key before any client was fetched
     */
    public Timestamp getLastKey() {
        return lastKey;
    }

    /**
     * Records the size of the page fetched last.
     */
    protected void setLastPageSize(int lastPageSize) {
        this.lastPageSize = lastPageSize;
    }

    /**
     * Takes a fetched page: the key moves on to that of the page's last client.
     *
     * @return the page's clients
     */
    protected List<GlsClient> toClients(List<? extends GlsClient> page) {
        if (!page.isEmpty()) {
            lastKey = keyOf(page.get(page.size() - 1));
        }
        return new ArrayList<>(page);
    }

    private Timestamp keyOf(GlsClient client) {
        switch (cursorType) {
            case MODTIME_CURSOR:
            default:
                return client.getUpdateTime();
        }
    }
}
