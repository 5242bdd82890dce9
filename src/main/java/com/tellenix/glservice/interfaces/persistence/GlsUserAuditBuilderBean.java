package com.tellenix.glservice.interfaces.persistence;

/**
 * Bean that hands out builders of user audit records.
 */
public interface GlsUserAuditBuilderBean
{
    GlsUserAuditBuilder createBuilder();
}
