package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

/**
 * Interface to generate the expired concurrent keysets of clients.
 */
public interface ClientReturnsInterface {

    /**
     * Generates the expired concurrent keysets of clients.
     *
     * @param server Server to scan for client transactions.
     * @param timestamp Timestamp against which returns are evaluated.
     */
    com.tellenix.glservice.interfaces.dbservice.ExpiryToken returnExpiredConcurrentKeySet(
            GlsServerInstance server, Timestamp timestamp);

    /**
     * Generates the expired concurrent keysets of clients, starting from the given keysets.
     *
     * @param server Server to scan for client transactions.
     * @param timestamp Timestamp against which returns are evaluated.
     * @param keyMap Keysets considered for processing.
     */
    com.tellenix.glservice.interfaces.dbservice.ExpiryToken returnExpiredConcurrentKeySet(
            GlsServerInstance server, Timestamp timestamp,
            com.tellenix.glservice.interfaces.dbservice.ExpiryToken keyMap);
}
