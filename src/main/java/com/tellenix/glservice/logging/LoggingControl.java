package com.tellenix.glservice.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds back the licensing messages of a transaction until the transaction has completed.
 * <p>
 * Licensing messages tell of changes to clients, features and usages. While a transaction that
 * makes such changes is open on the current thread, {@link FormatLogger} hands its licensing messages
 * here; when the transaction completes they are written if it was committed and dropped if it was not,
 * so the log tells only of changes that were made. Each registered transaction synchronization
 * ({@link #onSynchronizationRegistered()}) reports its completion once
 * ({@link #onTransactionCompleted(boolean)}); the messages go out when the last one has reported, and
 * only if all reported a commit.
 */
public final class LoggingControl {
    private static final ThreadLocal<Transaction> current = new ThreadLocal<>();

    private LoggingControl() {
    }

    /**
     * Holds back the current thread's licensing messages until the synchronization just registered
     * with the transaction reports its completion.
     */
    public static void onSynchronizationRegistered() {
        Transaction transaction = current.get();
        if (transaction == null) {
            transaction = new Transaction();
            current.set(transaction);
        }
        transaction.open++;
    }

    /**
     * Reports the completion of the transaction to one registered synchronization.
     *
     * @param committed whether the transaction was committed
     */
    public static void onTransactionCompleted(boolean committed) {
        Transaction transaction = current.get();
        if (transaction == null) {
            return;
        }
        if (!committed) {
            transaction.failed = true;
        }
        if (--transaction.open > 0) {
            return;
        }
        current.remove();
        if (!transaction.failed) {
            transaction.records.forEach(Runnable::run);
        }
    }

    /**
     * Keeps a licensing message back if a transaction holds back the current thread's messages.
     *
     * @param record writes the message
     * @return whether the message was kept back; if not, the caller writes it now
     */
    static boolean holdBack(Runnable record) {
        Transaction transaction = current.get();
        if (transaction == null) {
            return false;
        }
        transaction.records.add(record);
        return true;
    }

    private static final class Transaction {
        private int open;
        private boolean failed;
        private final List<Runnable> records = new ArrayList<>();
    }
}
