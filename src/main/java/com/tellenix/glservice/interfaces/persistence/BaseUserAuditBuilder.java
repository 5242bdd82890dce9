package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.TimestampFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BaseUserAuditBuilder provides concrete implementations for setting the fields of the `GlsUserAuditBuilder` interface.
 * It handles the construction of a user audit record by storing various identifying and
 * descriptive attributes related to the user's credentials and status.
 * <p>
 * This class is intended to be extended by a concrete builder class.
 */
public abstract class BaseUserAuditBuilder implements GlsUserAuditBuilder {
   protected GlsServerInstance serverInstance;
   protected String userName;
   protected String passwordHash;
   protected boolean enabled;
   protected Date userExpiry;
   protected List<String> roles;
   protected GlsUser userRecord;
   protected String createdBy;
   protected String modifiedBy;
   protected Date createdDate;
   protected Date lastModifiedDate;
   protected String operationType;
   protected String tenantId;
   protected String auditComment;

    /**
     * Base constructor that sets default values for the builder.
     */
    public BaseUserAuditBuilder() {
        this.serverInstance = null;
        this.userName = null;
        this.passwordHash = null;
        this.enabled = true;
        this.userExpiry = TimestampFormatter.defaultDate();
        this.roles = new ArrayList<>();
        this.userRecord = null;
        this.createdBy = null;
        this.modifiedBy = null;
        this.createdDate = TimestampFormatter.defaultDate();
        this.lastModifiedDate = TimestampFormatter.defaultDate();
        this.operationType = null;
        this.tenantId = null;
        this.auditComment = null;
    }

    /**
     * Sets the GLS server instance.
     * @param serverInstance The server instance.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withInstance(GlsServerInstance serverInstance) {
        this.serverInstance = serverInstance;
        return this;
    }

    /**
     * Sets the username of the audit record.
     * @param userName The username.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withUser(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Sets the password hash for the audit record.
     * @param passwordHash The password hash.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withPassword(String passwordHash) {
        this.passwordHash = passwordHash;
        return this;
    }

    /**
     * Sets the enabled flag for the audit record.
     * @param enabled The enabled flag.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Sets the expiry date for the audit record.
     * @param userExpiry The expiry date.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withUserExpiry(Date userExpiry) {
        this.userExpiry = userExpiry;
        return this;
    }

    /**
     * Sets the tenant ID of the audit record.
     * @param tenantId The tenant ID.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sets the GLS user associated with the audit.
     * @param userRecord The GLS user object.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withUserId(GlsUser userRecord) {
        this.userRecord = userRecord;
        return this;
    }

    /**
     * Sets the username of the user who created the audit record.
     * @param createdBy The username of the creator.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    /**
     * Sets the username of the user who last modified the audit record.
     * @param modifiedBy The username of the modifier.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    /**
     * Sets the creation date of the audit record.
     * @param createdDate The creation date.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    /**
     * Sets the last modified date of the audit record.
     * @param lastModifiedDate The last modified date.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    /**
     * Sets the type of operation performed on the user record.
     * @param operationType The operation type.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
     * Sets the comment of the audit record.
     * @param auditComment The comment.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserAuditBuilder withAuditComment(String auditComment) {
        this.auditComment = auditComment;
        return this;
    }
}
