package com.tellenix.glservice.db;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Utility for delaying some actions to immediately after the database
 * transaction for an enclosing method succeeds.
 */
public class AfterCommitAction {

    /**
     * Registers the action if a transaction is currently active.
     *
     * @param action the action to eventually do
     */
    public AfterCommitAction(Runnable action) {
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new AfterCommitSync(this, action));
        }
    }

    /**
     * Execute an action after the current transaction commits.
     * @param action The action to eventually do
     */
    public static void runAfterCommit(Runnable action) {
        new AfterCommitAction(action);
    }

}
