package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserAudit;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One audit record of a change to a user account (who, what, when, and the account's state after
 * it), global or for one server instance, in Entity (JPA) form.
 */
@Entity
@Table(name = "gls_user_audit")
public class GlsUserAuditEntity extends BaseEntity implements GlsUserAudit {
    static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "instance")
    private GlsServerInstance instance;

    @Column(name = "username")
    private String user;

    @Column(name = "pwhash")
    private String password;

    @Column(name = "expiry")
    @Temporal(TemporalType.TIMESTAMP)
    private Date userExpiry;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "last_modified_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastModifiedDate;

    @Column(name = "operation_type")
    private String operationType;

    public GlsServerInstance getInstance() {
        return instance;
    }

    public void setInstance(GlsServerInstance instance) {
        this.instance = instance;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getUserExpiry() {
        return userExpiry;
    }

    public void setUserExpiry(Date userExpiry) {
        this.userExpiry = userExpiry;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    /** Records the id of the user account the audit record is about. */
    public void setUserId(GlsUser user) {
        this.userId = user == null ? null : user.getId();
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
