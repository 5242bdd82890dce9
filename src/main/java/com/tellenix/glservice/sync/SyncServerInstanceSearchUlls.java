/*
 * Picks the single configured server instance as the only sync job, unless that instance is
 * absent, has the BACKUP failover role, or has sync disabled; any of those yields an empty
 * PriorityInstances.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.configuration.SingleInstanceProvider;
import com.tellenix.glservice.interfaces.configuration.SyncConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * Implement the service sync server search logic based
 * on requirement for ULLS. By default there is just
 * one server instance being synchronized.
 */
@Profile("lls")
public class SyncServerInstanceSearchUlls implements SyncServerInstanceSearch {

    @Autowired
    private SyncConfiguration configuration;

    @Autowired
    private SingleInstanceProvider singleInstance;

    @Override
    public PriorityInstances findSyncJobs() {
        // A null result is handled below by returning an empty job set rather than failing.
        GlsServerInstance serverInstance = singleInstance.getSingleInstance();
        PriorityInstances result;
        if (serverInstance != null) {
            // The role check runs first, so isSyncEnabled is consulted only for instances that are
            // not backups.
            if (serverInstance.getFailOverRole() != SharedConstants.FailOverRole.BACKUP &&
                    configuration.isSyncEnabled(serverInstance)) {
                result = new PriorityInstances(serverInstance.getServerInstanceId());
            } else {
                result = new PriorityInstances();
            }
        } else {
            result = new PriorityInstances();
        }
        return result;
    }
}
