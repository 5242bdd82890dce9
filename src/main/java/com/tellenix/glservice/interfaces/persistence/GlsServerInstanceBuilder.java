package com.tellenix.glservice.interfaces.persistence;

import java.util.UUID;

/**
 * Fluent builder of a new server instance. The builder holds the instance id; the other
 * identifiers are optional. build creates the instance with its capability, sync, reservation and
 * client-drop records and a new token key.
 */
public interface GlsServerInstanceBuilder
{
    GlsServerInstanceBuilder withHostUUID(UUID uuid);

    GlsServerInstanceBuilder withRequestId(String requestId);

    GlsServerInstanceBuilder withEnterpriseId(String enterpriseId);

    GlsServerInstanceBuilder withTenantId(String tenantId);

    GlsServerInstanceBuilder withSiteName(String siteName);

    GlsServerInstance build();
}
