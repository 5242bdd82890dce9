/*
 * Fluent builder for GlsFeature: each with method stores one value and returns the builder, and
 * build produces the feature. Most methods set a value outright. withSelectorsCount,
 * withSelectorsDictionary and withOverageAmount instead add to or merge with what is already held,
 * so calling them twice accumulates rather than replaces.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;
import java.util.List;

public interface GlsFeatureBuilder {

    /**
     * Type and the concurrent flag can only be set here, since the built feature offers no setter
     * for either.
     */
    public GlsFeatureBuilder withStarts(Date value);

    public GlsFeatureBuilder withFeatureCount(long value);

    public GlsFeatureBuilder withUsed(long value);

    /**
     * set the shared used amount for feature
     *
     * @param value the shared used amount
     */
    public GlsFeatureBuilder withSharedUsed(long value);

    public GlsFeatureBuilder withAssignedReserved(long value);

    public GlsFeatureBuilder withFeatureName(String value);

    public GlsFeatureBuilder withFeatureVersion(String value);

    public GlsFeatureBuilder withEntitlementExpiration(Date value);

    public GlsFeatureBuilder withMeteredUndoInterval(int undoInterval);

    /**
     * @param value true if the feature shall be handled as concurrent
     */
    public GlsFeatureBuilder withConcurrent(boolean value);

    public GlsFeatureBuilder withVendorString(String value);

    public GlsFeatureBuilder withIssuer(String value);

    public GlsFeatureBuilder withNotice(String value);

    public GlsFeatureBuilder withExpiry(Date value);

    public GlsFeatureBuilder withIssued(Date value);

    public GlsFeatureBuilder withSerialNumber(String value);

    public GlsFeatureBuilder withSignedFeature(byte[] value);

    public GlsFeatureBuilder withType(FeatureType value);

    public GlsFeatureBuilder withOverdraftCount(long value);

    public GlsFeatureBuilder withOverdraftUsedCount(long value);

    /**
     * this changes the selectorsDictionary by adding the given value to the
     * existing
     *
     * @param amount positive value
     */
    public GlsFeatureBuilder withSelectorsCount(int amount);

    /**
     * Borrow and renew intervals are boxed Integers, so they can be left unset, matching the
     * optional values the feature reports.
     */
    public GlsFeatureBuilder withBorrowInterval(Integer amount);

    public GlsFeatureBuilder withRenewInterval(Integer amount);

    /**
     * sets the selectors dictionary to merge the given dictionary with
     * existing selectors, if any.
     */
    GlsFeatureBuilder withSelectorsDictionary(Dictionary selectorsDictionary);

    /**
     * This id becomes the unique id the built feature reports through getFeatureId.
     */
    GlsFeatureBuilder withFeatureId(String featureId);

    /**
     * add the given amount to the available overage amount.
     *
     * @param amount the new amount to add to this feature
     */
    GlsFeatureBuilder withOverageAmount(long amount);

    /**
     * sets the version format to the given value.
     *
     * @param versionFormat the format value to set in this feature
     */
    GlsFeatureBuilder withVersionFormat(SharedConstants.LicenseVersionFormat versionFormat);

    /**
     * sets line items info to the feature being built.
     *
     * @param lineItemsInfo line items information
     */
    GlsFeatureBuilder withLineItems(List<GlsLineItemInfo> lineItemsInfo);

    /**
     * @param value true if the used amount of a metered feature may be given back
     */
    GlsFeatureBuilder withReusable(boolean value);

    GlsFeatureBuilder withVendorName(String value);

    /**
     * @param value the server host ids, as written by HostId.listToString
     */
    GlsFeatureBuilder withServerHostIds(String value);

    /**
     * @param seconds the time the feature was received, in seconds
     */
    GlsFeatureBuilder withReceivedTime(long seconds);

    public GlsFeature build();
}
