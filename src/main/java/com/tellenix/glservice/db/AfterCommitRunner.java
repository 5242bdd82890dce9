/*
 * Defers a Runnable until the current Spring transaction commits, by registering a synchronization
 * that runs it after completion.
 */
package com.tellenix.glservice.db;

import org.springframework.transaction.support.TransactionSynchronizationManager;

public class AfterCommitRunner {

    public AfterCommitRunner(Runnable action) {
        // With no active transaction the action is dropped and never run.
        if(TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new AfterCommitSynchronization(this, action));
        }
    }

    public static void runAfterCommit(Runnable action) {
        new AfterCommitRunner(action);
    }
}
