package com.tellenix.glservice.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch of numerical identifiers and singular DB access for multiple identifiers.
 * This helper class collects singular IDs into a "buffer" List.
 * If a new ID is added to the buffer when it's already full,
 * the buffer is flushed first by calling {@link #flushIds(List)}.
 * The IDs are buffered in the order of arrival.
 *
 */
public abstract class IdBatch {

    private final List<Long> ids;
    private final int capacity;

    /**
     * Instantiate a batch
     * @param capacity The constant capacity of IDs to accept.
     */
    public IdBatch(int capacity) {
        this.ids = new ArrayList<>(capacity);
        this.capacity = capacity;
    }

    /**
     * Add one ID to the batch. Automatically flush when the batch is full.
     *
     * @param id ID of an entity. If the batch reached the maximum capacity defined in the constructor,
     *           then the batch is flushed and emptied before adding the ID to the end of the list.
     */
    public void add(Long id) {
        if ( ids.size() == capacity ) {
            flush();
            ids.clear();
        }
        ids.add(id);
    }

    /**
     * Manually flush any existing IDs in the batch. The buffer is not emptied.
     */
    public void flush() {
        if ( !ids.isEmpty() ) {
            flushIds(ids);
        }
    }

    /**
     * Inheriting classes should implement this method to do something with all buffered
     * IDs when the {@link #flush()} method or automatic flush is called.
     * After an automatic flush the given {@code ids} List is emptied.
     * Thus, the implementation code should do whatever it needs to do with the given IDs
     * or copy all IDs if they are accessed outside this method.
     *
     * @param ids List of the buffered IDs.
     */
    protected abstract void flushIds(List<Long> ids);

}
