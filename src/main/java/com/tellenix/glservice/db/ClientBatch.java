/*
 * Buffers clients and passes them in groups to the subclass's writeBatch; callers check canFlush
 * before adding and call flush to write and empty the buffer. A group is cut only where update
 * times change, so it may grow past capacity.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class ClientBatch {
    private final LinkedList<GlsClient> buffer;
    private final int capacity;
    private int count = 0;
    private static String configuredKey;
    public ClientBatch(int capacity) {
        this.buffer = new LinkedList<>();
        this.capacity = capacity;
    }

    public void addAll(List<GlsClient> theClients) {
        String s = getConfiguredKey();
        for (GlsClient c : theClients) {
            add(c);
            // A null configured key limits addAll to the first client.
            if (s==null) {
                break;
            }
        }
    }
    @VisibleForTesting
    public boolean canFlush(GlsClient theClient) {
        // Example: capacity 2, buffered times 5 then 7; a client at 7 gives false and joins the
        // batch, one at 8 gives true.
        return (buffer.size() >= capacity) && !theClient.getUpdateTime().equals(Objects.requireNonNull(buffer.peekLast()).getUpdateTime());
    }

    public void add(GlsClient theClient) {
        buffer.add(theClient);
        ++count;
    }

    public void flush() {
        if (!buffer.isEmpty()) {
            // Implementations get the live list, which is cleared next, so they must copy it to
            // keep it.
            writeBatch(buffer);
            buffer.clear();
        }
    }

    public boolean hasPending() {
        return !buffer.isEmpty();
    }

    public int getCount() {
        return count;
    }

    protected abstract void writeBatch(List<GlsClient> theBuffer);

    static {
        if (getConfiguredKey() == null) {
            setConfiguredKey("");
        }
    }

    public static void setConfiguredKey(String configuredKey) {
    	ClientBatch.configuredKey = configuredKey;
    }

    public static String getConfiguredKey() {
    	return configuredKey;
    }
}
