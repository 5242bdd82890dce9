/*
 * Persisted license feature record covering identity, type and kind, validity dates, and counts:
 * total, used, shared used, reserved, overdraft and overage. It also holds the signed feature
 * bytes, selectors, line items and the slices the feature is split into. Counts change through
 * setters, through the return methods that give amounts back, and through join, which folds a
 * usage or a slice into the feature; mergeProperties copies properties from another feature
 * without touching the amounts. Getter auto-detection is off and null values are omitted, so only
 * annotated getters with non-null values reach JSON. Several amounts appear only under the
 * integration, slices or line-item views.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.DateOnlySerializer;
import com.tellenix.glservice.DictionarySerializer;
import com.tellenix.glservice.FeatureCountSerializer;
import com.tellenix.glservice.OverdraftCountSerializer;
import com.tellenix.glservice.rest.serializers.TimestampSerializer;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Schema(name = "Feature", description = "Database feature record")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(value = Include.NON_NULL)
public interface GlsFeature extends SaveDispatcher, Comparable<GlsFeature>, Serializable
{
    @Override
    @JsonProperty
    Long getId();

    /**
     * The received time is written through TimestampSerializer, while its setter takes a raw long.
     */
    @JsonProperty
    @JsonSerialize(using = TimestampSerializer.class)
    Timestamp getReceivedTime();

    void setReceivedTime(long timestamp);

    /**
     * @return the server instance this feature refers to
     */
    GlsServerInstance getInstance();

    /**
     * @return the feature type
     */
    @JsonProperty
    FeatureType getType();

    /**
     * @return true when feature is concurrent
     */
    @JsonProperty
    boolean isConcurrent();

    /**
     * @return true when feature is metered
     */
    @JsonProperty
    boolean isMetered();

    /**
     * @return the feature name
     */
    @JsonProperty
    String getFeatureName();

    @JsonProperty
    String getFeatureVersion();

    /**
     * @return the start date
     */
    @JsonSerialize(using = DateOnlySerializer.class)
    @Schema(type = "string", format = "date")
    Date getStarts();

    /**
     * Date getters such as this one, getStarts, getExpiry and getIssued have no JsonProperty. They
     * are still written because JsonSerialize alone makes a getter visible, and DateOnlySerializer
     * writes each of them as a date without a time.
     */
    @JsonSerialize(using = DateOnlySerializer.class)
    @Schema(type = "string", format = "date")
    Date getEntitlementExpiration();

    void setEntitlementExpiration(Date entitlementExpiration);

    /**
     * @return the expiration date
     */
    @JsonSerialize(using = DateOnlySerializer.class)
    @Schema(type = "string", format = "date")
    Date getExpiry();

    /**
     * sets expiry
     * 
     * @param expires the expiration date
     */
    void setExpiry(Date expires);

    /**
     * sets start date
     *
     * @param starts the start date
     */
    void setStarts(Date starts);

    /**
     * tells whether the license has expired compared with the given time.
     *
     * @param timeBefore The date we compare against.
     * @param ignoreTime If true, only compare dates (ignoring time of day).
     * @return TRUE if the feature is expired, FALSE if still valid
     */
    boolean hasExpired(Date timeBefore, boolean ignoreTime);

    /**
     * tells whether the license has started compared with the given time.
     *
     * @param timeBefore The date we compare against.
     * @param ignoreTime If true, only compare dates (ignoring time of day).
     * @return TRUE if the feature has started, FALSE otherwise
     */
    boolean hasStarted(Date timeBefore, boolean ignoreTime);

    /**
     * FeatureCountSerializer writes the count, which the schema documents as either a number or
     * the word uncounted; isUncounted also exposes that state as a separate boolean.
     */
    @JsonSerialize(using = FeatureCountSerializer.class)
    @Schema(description = "feature count or 'uncounted'")
    long getFeatureCount();

    @JsonProperty
    boolean isUncounted();

    /**
     * Unlike the setters, these methods take an amount to give back from the used, shared used or
     * overdraft used counter, and each returns a long.
     */
    long returnUsedCount(long count);
    long returnSharedUsedCount(long count);

    /**
     * The overdraft count goes through its own serializer, while the overdraft used count below
     * appears only under the FeatureIntegration view.
     */
    @JsonSerialize(using = OverdraftCountSerializer.class)
    long getOverdraftCount();

    @JsonView(GlsFeatureView.FeatureIntegration.class)
    long getOverdraftUsedCount();
    void setOverdraftUsedCount(long count);

    long returnOverdraftUsedCount(long count);

    @JsonProperty
    boolean isUncappedOverdraft();

    /**
     * Used and the total reserved count are always written. Shared used and the assigned and
     * unassigned reserved amounts appear only under the FeatureIntegration view when a view is
     * active.
     */
    @JsonProperty
    long getUsed();
    void setUsed(long used);

    @JsonView(GlsFeatureView.FeatureIntegration.class)
    long getSharedUsed();
    void setSharedUsed(long used);

    @JsonView(GlsFeatureView.FeatureIntegration.class)
    long getAssignedReserved();
    void setAssignedReserved(long reserved);

    @JsonView(GlsFeatureView.FeatureIntegration.class)
    long getUnassignedReserved();
    void setUnassignedReserved(long reserved);

    @JsonProperty
    long getReserved();

    @JsonProperty
    String getVendorString();

    @JsonProperty
    String getIssuer();

    @JsonSerialize(using = DateOnlySerializer.class)
    @Schema(type = "string", format = "date")
    Date getIssued();

    /**
     * @return the license notice substring
     */
    @JsonProperty
    String getNotice();

    @JsonProperty
    String getSerialNumber();

    /**
     * @return borrow interval (optional)
     */
    @JsonProperty
    Integer getBorrowInterval();

    /**
     * @return renew interval (optional)
     */
    @JsonProperty
    Integer getRenewInterval();

    /**
     * @return unique feature id
     */
    @JsonProperty
    String getFeatureId();

    /**
     * @return feature kind
     */
    @JsonProperty
    FeatureKind getFeatureKind();
    /**
     * Kind can be changed after the feature is built, whereas type has no setter here.
     */
    void setFeatureKind(FeatureKind kind);

    @JsonProperty
    String getVendor();

    /**
     * @return TRUE for METERED REUSABLE features
     */
    @JsonProperty
    boolean isMeteredReusable();

    /**
     * @return the metered undo interval
     */
    @JsonProperty
    int getMeteredUndoInterval();

    /**
     * @return the signed feature data as feature
     */
    Feature getSignedFeatureAsFeature() throws FlxException;


    /**
     * @return the signed feature line
     */
    byte[] getSignedFeature();

    /**
     * join the given usage's amount into this feature object
     *
     * @param usage       the usage to join with
     */
    void join(GlsUsage usage);

    /**
     * join the given feature slice with this one.
     *
     * @param slice the slice to process
     */
    void join(GlsFeatureSlice slice);

    /**
     * merge the properties of the given feature with this one, without
     * touching the amounts.
     *
     * @param feature the other feature, from which properties shall be
     *                         consumed
     */
    void mergeProperties(GlsFeature feature);

    /**
     * @return the dictionary of all selectors values of this feature
     */
    @JsonSerialize(using = DictionarySerializer.class)
    Dictionary getSelectorsDictionary();
    /**
     * The selectors dictionary is written through DictionarySerializer. This setter replaces it
     * outright, whereas the builder's withSelectorsDictionary merges into the existing selectors.
     */
    void setSelectorsDictionary(Dictionary dictionary);

    /**
     * The numeric version is a boxed Long with a setter and no Jackson annotation, so it is not
     * serialized.
     */
    Long getNumericVersion();
    void setNumericVersion(Long numericVersion);

    /**
     * When a view is active, slices are written only under FeatureSlices or a view extending it.
     * isSlicesLoaded, which Jackson ignores, reports their load state.
     */
    @JsonView(GlsFeatureView.FeatureSlices.class)
    List<GlsFeatureSlice> getSlices();

    /**
     * @return compact string representation
     */
    String toCompactString();

    /**
     * @return the current overage amount
     */
    long getOverageAmount();

    /**
     * Server host ids are read as HostId objects but set from a String. Neither method is
     * annotated, so they are not serialized.
     */
    List<HostId> getServerHostIds();
    void setServerHostIds(String dictionary);

    @JsonIgnore
    String getTenantId();

    @JsonIgnore
    boolean isSlicesLoaded();

    /**
     * @return the license version format of the feature
     */
    @JsonView(GlsFeatureView.FeatureIntegration.class)
    SharedConstants.LicenseVersionFormat getVersionFormat();
    /**
     * When a view is active, the version format is written only under FeatureIntegration.
     */
    void setVersionFormat(SharedConstants.LicenseVersionFormat versionFormat);

    /**
     * @return the line items information attached to this feature
     */
    @JsonView({
        // A view qualifies when it is one of these classes or extends one of them, so any new view
        // that should show line items must be listed here or extend a listed class. The key in
        // JSON is lineItemsInfo.
        GlsFeatureView$featureWithLineItemInfo.class,
        GlsPartitionView.PartitionIntegrationViewActiveWithLineItemInfo.class,
        GlsPartitionView.PartitionViewActiveWithLineItemInfo.class,
        GlsPartitionView.PartitionViewOrphansHostIdWithLineItemInfo.class,
        GlsPartitionView.PartitionViewOrphansWithLineItemInfo.class,
        GlsPartitionView.PartitionViewActiveHostIdWithLineItemInfo.class,
        GlsUsageView.UsageExpiryWithLineItemInfo.class,
        GlsUsageView.UsageWithLineItemInfo.class
        })
    @JsonProperty("lineItemsInfo")
    List<GlsLineItemInfo> getLineItems();
    /**
     * Replaces the whole line item list; the builder's withLineItems sets it at construction.
     */
    void setLineItems(List<GlsLineItemInfo> lineItemInfo);

    /**
     * @param ignoreTime - whether to be considered as part of equality
     * @return true if the feature is in grace period
     */
    boolean isInGracePeriod(boolean ignoreTime);
}
