/*
 * Gathers ids into fixed-size batches for the subclass's writeBatch; a full buffer is written and
 * emptied before the next id goes in.
 */
package com.tellenix.glservice.db;

import java.util.ArrayList;
import java.util.List;

public abstract class LongBatchBuffer {
    private final List<Long> ids;
    private final int capacity;
    public LongBatchBuffer(int capacity) {
        this.ids = new ArrayList<>(capacity);
        this.capacity = capacity;
    }

    public void add(Long id) {
        if (ids.size() == capacity) {
            flush();
            ids.clear();
        }
        ids.add(id);
    }

    public void flush() {
        // flush does not clear ids, so only add empties the buffer.
        if (!ids.isEmpty()) {
            writeBatch(ids);
        }
    }

    protected abstract void writeBatch(List<Long> theIds);
}
