package com.tellenix.glservice.interfaces.persistence;

import java.util.Date;

/**
 * Fluent builder of a user audit record.
 */
public interface GlsUserAuditBuilder
{
    GlsUserAuditBuilder withInstance(GlsServerInstance serverInstance);

    GlsUserAuditBuilder withUser(String userName);

    GlsUserAuditBuilder withPassword(String passwordHash);

    GlsUserAuditBuilder withEnabled(boolean enabled);

    GlsUserAuditBuilder withUserExpiry(Date userExpiry);

    GlsUserAuditBuilder withTenantId(String tenantId);

    GlsUserAuditBuilder withUserId(GlsUser user);

    GlsUserAuditBuilder withCreatedBy(String createdBy);

    GlsUserAuditBuilder withModifiedBy(String modifiedBy);

    GlsUserAuditBuilder withCreatedDate(Date createdDate);

    GlsUserAuditBuilder withLastModifiedDate(Date lastModifiedDate);

    GlsUserAuditBuilder withOperationType(String operationType);

    GlsUserAuditBuilder withAuditComment(String auditComment);

    GlsUserAudit build();
}
