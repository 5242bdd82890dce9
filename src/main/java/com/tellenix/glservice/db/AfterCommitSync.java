package com.tellenix.glservice.db;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * This is for delayed execution after the RDBM transaction has finished successfully.
 */
class AfterCommitSync implements TransactionSynchronization {

    /** the action to probably do */
    final Runnable action;

    /** object that we belong to */
    final AfterCommitAction owner;

    /**
     * 'canonical' ctor.
     *
     * @param o the scheduling object
     * @param r the runnable to do
     */
    AfterCommitSync(final AfterCommitAction o, final Runnable r) {
        this.owner = o;
        this.action = r;
    }

    /**
     * Run the action set for this to execute after the transaction is completed.
     * @param st status of transaction completion
     */
    public void afterCompletion(final int st) {
        if (STATUS_COMMITTED == st) {
            this.action.run();
        }
    }
}
