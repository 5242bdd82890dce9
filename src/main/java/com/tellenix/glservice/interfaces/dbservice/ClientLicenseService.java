package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

/**
 * Service interface to manage clients in DB
 */
public interface ClientLicenseService {
    int DEFAULT_LIMIT = 10;
    int DEFAULT_SIZE = 10;

    boolean isEnabled();

    void setLimit(int max);

    int getLimit();

    boolean addClient(GlsClient client);

    void removeClient(GlsClient client);

    void setTimestamp(Timestamp timestamp);

    Timestamp getStoredTimestamp();

    Timestamp getExpiry();

    /**
     * Return list of stored clients.
     *
     * @return List of stored clients
     */
    List<GlsClient> getClients();
}
