/*
 * Under the lls profile, hands the injected database service to the service configuration once
 * injection is done, so the configuration can reach persistence from startup onward.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.PersistedConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * Hands the db service to the configuration after construction
 *
 */

@Profile("lls")
public class LocallyDeployedPersistedConfiguration implements PersistedConfiguration {

    @Autowired
    private DbService dbService;

    @Autowired
    private ServiceConfiguration configuration;

    /**
     * Runs after both fields are injected, so neither is null when configure is called.
     */
    @PostConstruct
    private void loaded() {
        configuration.initPersistence(dbService);
    }
}
