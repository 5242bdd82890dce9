package com.tellenix.glservice.interfaces.persistence;

/**
 * The identifiers of a server instance, read without loading the whole instance.
 */
public interface GlsServerInstanceIdentifiers
{
    String getServerInstanceId();

    String getTenantId();

    String getEnterpriseId();
}
