package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;
import java.util.List;

/**
 * Base of the feature builders: holds the values given to the {@link GlsFeatureBuilder} methods for
 * one feature name and version; the subclass builds the feature from them.
 * <p>
 * A feature starts as a normal feature of unknown type that does not expire (see
 * {@link DateChecks#getDefaultDate()}), starts at time 0 and is received when the builder is made.
 */
public abstract class AbstractGlsFeatureBuilder implements GlsFeatureBuilder {

    protected String featureName;

    protected String featureVersion;

    protected String featureId;

    protected FeatureKind featureKind = FeatureKind.NORMAL_FEATURE;

    protected FeatureType type = FeatureType.UNKNOWN;

    protected Date expiry = DateChecks.getDefaultDate();

    protected Date issued;

    protected Date starts = new Date(0);

    protected Date entitlementExpiration;

    protected String issuer;

    protected String notice;

    protected String serialNumber;

    protected String vendor;

    protected String vendorString;

    protected long featureCount;

    protected long used;

    protected long sharedUsed;

    protected long assignedReserved;

    protected long unassignedReserved;

    protected long overdraftCount;

    protected long overdraftUsedCount;

    protected long overageAmount;

    protected int selectorsCount;

    protected Dictionary selectorsDictionary;

    protected byte[] signedFeature;

    protected boolean meteredReusable;

    protected int meteredUndoInterval;

    protected Integer borrowInterval;

    protected Integer renewInterval;

    protected String serverHostIds;

    protected long receivedTime = System.currentTimeMillis();

    protected SharedConstants.LicenseVersionFormat versionFormat;

    protected List<GlsLineItemInfo> lineItems;

    /**
     * @param featureName the feature's name
     * @param featureVersion the feature's version
     */
    public AbstractGlsFeatureBuilder(String featureName, String featureVersion) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
    }

    @Override
    public GlsFeatureBuilder withStarts(Date value) {
        this.starts = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withFeatureCount(long value) {
        this.featureCount = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withUsed(long value) {
        this.used = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withSharedUsed(long value) {
        this.sharedUsed = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withAssignedReserved(long value) {
        this.assignedReserved = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withFeatureName(String value) {
        this.featureName = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withFeatureVersion(String value) {
        this.featureVersion = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withEntitlementExpiration(Date value) {
        this.entitlementExpiration = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withMeteredUndoInterval(int undoInterval) {
        this.meteredUndoInterval = undoInterval;
        return this;
    }

    /**
     * Makes the feature a concurrent one; false leaves the type as it is.
     */
    @Override
    public GlsFeatureBuilder withConcurrent(boolean value) {
        if (value) {
            this.type = FeatureType.CONCURRENT;
        }
        return this;
    }

    @Override
    public GlsFeatureBuilder withVendorString(String value) {
        this.vendorString = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withIssuer(String value) {
        this.issuer = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withNotice(String value) {
        this.notice = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withExpiry(Date value) {
        this.expiry = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withIssued(Date value) {
        this.issued = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withSerialNumber(String value) {
        this.serialNumber = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withSignedFeature(byte[] value) {
        this.signedFeature = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withType(FeatureType value) {
        this.type = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withOverdraftCount(long value) {
        this.overdraftCount = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withOverdraftUsedCount(long value) {
        this.overdraftUsedCount = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withSelectorsCount(int amount) {
        this.selectorsCount = amount;
        return this;
    }

    @Override
    public GlsFeatureBuilder withBorrowInterval(Integer amount) {
        this.borrowInterval = amount;
        return this;
    }

    @Override
    public GlsFeatureBuilder withRenewInterval(Integer amount) {
        this.renewInterval = amount;
        return this;
    }

    @Override
    public GlsFeatureBuilder withSelectorsDictionary(Dictionary selectorsDictionary) {
        this.selectorsDictionary = selectorsDictionary;
        return this;
    }

    @Override
    public GlsFeatureBuilder withFeatureId(String featureId) {
        this.featureId = featureId;
        return this;
    }

    @Override
    public GlsFeatureBuilder withOverageAmount(long amount) {
        this.overageAmount = amount;
        return this;
    }

    @Override
    public GlsFeatureBuilder withVersionFormat(SharedConstants.LicenseVersionFormat versionFormat) {
        this.versionFormat = versionFormat;
        return this;
    }

    @Override
    public GlsFeatureBuilder withLineItems(List<GlsLineItemInfo> lineItemsInfo) {
        this.lineItems = lineItemsInfo;
        return this;
    }

    @Override
    public GlsFeatureBuilder withReusable(boolean value) {
        this.meteredReusable = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withVendorName(String value) {
        this.vendor = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withServerHostIds(String value) {
        this.serverHostIds = value;
        return this;
    }

    @Override
    public GlsFeatureBuilder withReceivedTime(long seconds) {
        this.receivedTime = seconds;
        return this;
    }
}
