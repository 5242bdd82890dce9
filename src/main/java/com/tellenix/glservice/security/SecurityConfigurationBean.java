package com.tellenix.glservice.security;

import com.tellenix.glservice.interfaces.configuration.SecurityConfiguration;
import com.tellenix.glservice.logging.FormatLogger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Security configuration bean. Publishes the injected enabled-user check
 * so the security config validators can reach it.
 */
public class SecurityConfigurationBean implements SecurityConfiguration {

    private static final FormatLogger log = 
        FormatLogger.getLogger(SecurityConfigurationBean.class);

    @Autowired
    private EnabledUserCheck securityEnableChecks;

    @PostConstruct
    protected void init() {
        activeChecks = securityEnableChecks;
    }

    /** Shared during app lifecycle. */
    private static EnabledUserCheck activeChecks;
 
    static EnabledUserCheck getSecurityChecks() {
        return activeChecks;
    }

    static FormatLogger getLogger() {
        return log;
    }
}
