package com.tellenix.glservice.db;

/**
 * Runs a piece of work within the caller's transaction: the REST API methods that use it are
 * {@link LicensingTransaction}s, so the work's changes commit or roll back with theirs, and its
 * runtime exceptions reach the caller unchanged.
 */
public final class TransactionRunner {

    private TransactionRunner() {
    }

    /**
     * @param work the work to run
     */
    public static void run(Runnable work) {
        work.run();
    }
}
