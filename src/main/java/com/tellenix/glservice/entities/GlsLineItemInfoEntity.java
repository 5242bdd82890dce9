package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Line item (product, version, activation and entitlement) a feature was delivered with, in
 * Entity (JPA) form; a feature holds a list of them.
 */
@Entity
@Table(name = "gls_line_item_info")
public class GlsLineItemInfoEntity extends BaseEntity implements GlsLineItemInfo {
    static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = GlsFeatureEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "feature", nullable = false)
    private GlsFeature feature;

    @Column(name = "product_name")
    private String productName;

    @Column(name = "product_version")
    private String productVersion;

    @Column(name = "activation_id")
    private String activationId;

    @Column(name = "entitlement_id")
    private String entitlementId;

    public GlsFeature getFeature() {
        return feature;
    }

    @Override
    public void setFeature(GlsFeature feature) {
        this.feature = feature;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    /**
     * Whether the other line item names the same product, version, activation and entitlement.
     */
    @Override
    public boolean compareLineItem(GlsLineItemInfo other) {
        if (!(other instanceof GlsLineItemInfoEntity)) {
            return false;
        }
        GlsLineItemInfoEntity o = (GlsLineItemInfoEntity) other;
        return Objects.equals(productName, o.productName)
                && Objects.equals(productVersion, o.productVersion)
                && Objects.equals(activationId, o.activationId)
                && Objects.equals(entitlementId, o.entitlementId);
    }
}
