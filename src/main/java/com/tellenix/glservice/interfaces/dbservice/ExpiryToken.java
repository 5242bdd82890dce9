package com.tellenix.glservice.interfaces.dbservice;

/**
 * The progress of returning the expired clients of a server instance, which runs in batches: the
 * token is handed back for the next batch until it is complete.
 */
public interface ExpiryToken {

    /**
     * @return true when no expired clients are left to return
     */
    boolean isComplete();

    /**
     * @return the number of clients returned in the last batch
     */
    int getReturnedCount();
}
