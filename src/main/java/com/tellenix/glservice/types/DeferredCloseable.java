package com.tellenix.glservice.types;

/**
 * Calls flush() on close, but only after markPending() has been called.
 */
public abstract class DeferredCloseable implements AutoCloseable {

    private boolean pending = false;

    public void markPending() {
        pending = true;
    }

    @Override
    public final void close() {
        if (pending) {
            flush();
        }
    };

    public abstract void flush();
}
