/*
 * Transaction callback that runs its action once the transaction finishes, but only if it
 * committed.
 */
package com.tellenix.glservice.db;

import org.springframework.transaction.support.TransactionSynchronization;

class AfterCommitSynchronization implements TransactionSynchronization {
    final Runnable action;
    final AfterCommitRunner owner;
    AfterCommitSynchronization(AfterCommitRunner owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void afterCompletion(int status) {
        // Rolled-back or unknown outcomes skip the action entirely.
        if (TransactionSynchronization.STATUS_COMMITTED == status) {
            action.run();
        }
    }
}
