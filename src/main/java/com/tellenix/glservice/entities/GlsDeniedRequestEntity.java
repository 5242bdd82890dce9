package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequest;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A feature request the server denied (feature, version, count asked for and the status it was
 * answered with), kept per server instance and client, in Entity (JPA) form.
 */
@Entity
@Table(name = "gls_denied_request")
public class GlsDeniedRequestEntity extends BaseEntity implements GlsDeniedRequest {
    static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    @ManyToOne(targetEntity = GlsClientEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "client")
    private GlsClient client;

    @Column(name = "feature_name", nullable = false)
    private String featureName;

    @Column(name = "feature_version", nullable = false)
    private String featureVersion;

    @Column(name = "requested_count")
    private long requestedCount;

    @Enumerated
    @Column(name = "status_code")
    private SharedConstants.PropStatusCode statusCode;

    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "mod_time")
    private long updateTime;

    @Override
    public GlsServerInstance getInstance() {
        return instance;
    }

    @Override
    public void setInstance(GlsServerInstance instance) {
        this.instance = instance;
    }

    @Override
    public GlsClient getClient() {
        return client;
    }

    @Override
    public void setClient(GlsClient client) {
        this.client = client;
    }

    @Override
    public String getFeatureName() {
        return featureName;
    }

    @Override
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @Override
    public String getFeatureVersion() {
        return featureVersion;
    }

    @Override
    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    @Override
    public long getRequestedCount() {
        return requestedCount;
    }

    @Override
    public void setRequestedCount(long requestedCount) {
        this.requestedCount = requestedCount;
    }

    @Override
    public SharedConstants.PropStatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(SharedConstants.PropStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public Timestamp getUpdateTime() {
        return new Timestamp(updateTime, SharedConstants.PropTimeUnits.MILLISECONDS);
    }

    @Override
    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime == null ? 0L : updateTime.getMilliseconds();
    }
}
