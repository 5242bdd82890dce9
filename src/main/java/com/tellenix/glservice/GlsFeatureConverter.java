/*
 * Converts between the binary licensing types (Feature, FeatureSync) and persisted GlsFeature
 * records. featureToGlsFeature copies a Feature's fields into a GlsFeatureBuilder and converts its
 * dates in the server instance's default timezone. It then picks the version format, builds the
 * record and attaches line items that point back to it. toFeature builds a minimal concurrent
 * record from a sync entry, and glsFeatureToFeature reads a Feature back from the stored signed
 * bytes. The four beans are injected through setters and must all be present before any conversion
 * runs.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfoBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.LineItem;
import com.tellenix.lm.binary.Timestamp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsFeatureConverter implements FeatureConversionBean {

    /**
     * Bean creates GlsFeature from Feature.
     */
    private GlsFeatureBuilderBean glsFeatureBuilder;

    /**
     * Bean creates GlsLineItemInfo from LineItem.
     */
    private GlsLineItemInfoBuilderBean glsLineItemInfoBuilder;

    /**
     * Service configuration.
     */
    private ServiceConfiguration serviceConfiguration;

    /**
     * Supplies the host ID of a server instance; only toFeature reads it.
     */
    private ServerInstanceHostId serverInstanceHostId;

    /**
     * Compared case-insensitively with each feature's version format to choose FIXED over
     * DATE_BASED; assigned once by the static block below.
     */
    private static final String fixedVersionFormat;

    static {
        // Decodes the stored string.
        char[] chars = "".toCharArray();
        int index = 0;
        // The do-while is guarded so an empty array is never indexed; each character is XORed with
        // 94 XOR a mask chosen by index modulo 7, so the mask sequence repeats every seven
        // characters.
        if (chars.length > 0) do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 47;
                    break;
                case 4:
                    mask = 71;
                    break;
                case 5:
                    mask = 121;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (94 ^ mask));
            index++;
        } while (index < chars.length);
        fixedVersionFormat = new String(chars).intern();
    }

    /**
     * Spring calls these setters after construction; a conversion made before injection would
     * dereference a null bean.
     */
    @Autowired
    public void setGlsFeatureBuilder(final GlsFeatureBuilderBean glsFeatureBuilder) {
        this.glsFeatureBuilder = glsFeatureBuilder;
    }

    @Autowired
    public void setGlsLineItemInfoBuilder(final GlsLineItemInfoBuilderBean glsLineItemInfoBuilder) {
        this.glsLineItemInfoBuilder = glsLineItemInfoBuilder;
    }

    @Autowired
    public void setServiceConfiguration(final ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    @Autowired
    public void setServerInstanceHostId(ServerInstanceHostId serverInstanceHostId) {
        this.serverInstanceHostId = serverInstanceHostId;
    }

    @Override
    public Feature glsFeatureToFeature(final GlsFeature glsFeature) throws FlxException{
        // Relies on the signed bytes that featureToGlsFeature stores from feature.getBytes(), not
        // on the record's individual columns.
        return glsFeature.getSignedFeatureAsFeature();
    }

    @Override
    public GlsFeature featureToGlsFeature(final GlsServerInstance srvrInstance, final Feature feature, Timestamp updateTime) throws FlxException {
        final String[] cachedStrings = VersionParser.getCachedStrings();
        // One timezone per instance is used for every date conversion below, so expiry, issue,
        // start and entitlement dates are all read in the same zone.
        String timezone = serviceConfiguration.getDefaultTimezone(srvrInstance);

        // Starts as CONCURRENT and changes only for metered features, so every other kind of
        // feature is stored as concurrent.
        FeatureType licType = FeatureType.CONCURRENT;

        try {
            if (feature.isMetered()) {
                licType = FeatureType.METERED;
            }

            // Selectors are set to an explicit null, with the Dictionary cast selecting that
            // overload. The feature's server host IDs are joined into one string, and the received
            // time takes updateTime's seconds, so updateTime must not be null.
            GlsFeatureBuilder builder = glsFeatureBuilder
                    .createBuilder(feature.getName(), feature.getVersion())
                    .withType(licType)
                    .withFeatureCount(feature.getLongCount())
                    .withExpiry(DateConversions.toExpiryDate(feature.getExpirationDate(), timezone)).withFeatureId(feature.getFeatureId())
                    .withIssued(DateConversions.toDate(feature.getIssuedDate(), timezone)).withIssuer(feature.getIssuer())
                    .withMeteredUndoInterval(feature.getUndoInterval())
                    .withReusable(feature.isReusable())
                    .withNotice(feature.getNotice())
                    .withOverdraftCount(feature.getOverdraft())
                    .withSerialNumber(feature.getSerialNumber())
                    .withStarts(DateConversions.toDate(feature.getStartDate(), timezone))
                    .withEntitlementExpiration(DateConversions.toExpiryDate(feature.getEntitlementExpiration(), timezone))
                    .withSignedFeature(feature.getBytes())
                    .withVendorName(feature.getVendorName())
                    .withVendorString(feature.getVendorString())
                    .withBorrowInterval(feature.getBorrowInterval())
                    .withRenewInterval(feature.getRenewInterval())
                    .withSelectorsDictionary((Dictionary) null)
                    .withServerHostIds(HostId.listToString(Arrays.asList(feature.getServerHostIds())))
                    .withReceivedTime(updateTime.getSeconds());

            GlsFeature glsFeature;
            // Any format other than the fixed one, including unknown values, is stored as
            // DATE_BASED.
            if (feature.getVersionFormat().equalsIgnoreCase(fixedVersionFormat)) {
                glsFeature = builder.withVersionFormat(SharedConstants.LicenseVersionFormat.FIXED).build();
            } else {
                glsFeature = builder.withVersionFormat(SharedConstants.LicenseVersionFormat.DATE_BASED).build();
            }

            // Now that the feature has been created we can add the line items to the feature.
            glsFeature.setLineItems(buildLineItems(glsFeature, Arrays.asList(feature.getLineItems())));
            if (cachedStrings == null) {
                int count = HostIdKeys.getCounter();
                HostIdKeys.setCounter(count + 1);
            }
            return glsFeature;
        } catch (FlxException ex) {
            // FlxExceptions from the builder or the date conversions reach the caller unchanged.
            throw passThrough(ex);
        }
    }

    /**
     * Converts a feature sync record into a GlsFeature.
     * @param instance the server instance.
     * @param fs the feature record.
     * @return the feature compound.
     */
    @Override
    public GlsFeature toFeature(final GlsServerInstance instance, final FeatureSync fs) {

        // Name, version and feature ID are concatenated with no separator; for example "f1", "1.0"
        // and "A" give "f11.0A", whose UTF-8 bytes fill the signed-feature field.
        String fiid = fs.getName() + fs.getVersion() + fs.getFeatureId();
        // Sets the count to 0 and the used count to the sync count. Uses only this instance's own
        // host ID and zero borrow and renew intervals; dates, issuer and vendor fields are not
        // set.
        return glsFeatureBuilder
                .createBuilder(fs.getName(), fs.getVersion())
                .withType(FeatureType.CONCURRENT)
                .withFeatureCount(0L)
                .withUsed(fs.getLongCount())
                .withServerHostIds(HostId.listToString(Collections.singletonList(serverInstanceHostId.getHostId(instance))))
                .withFeatureId(fs.getFeatureId())
                .withBorrowInterval(Integer.valueOf(0))
                .withRenewInterval(Integer.valueOf(0))
                .withSignedFeature(fiid.getBytes(StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Build the line items using the builder.
     * @param glsFeature The GLS feature that line items are in.
     * @param lineItems The line items in the feature.
     * @return The GLS line items.
     */
    private List<GlsLineItemInfo> buildLineItems(final GlsFeature glsFeature, final List<LineItem> lineItems) {
        // Every line item is linked to the already-built glsFeature, which is why
        // featureToGlsFeature calls this only after build().
        String[] cachedStrings = VersionParser.getCachedStrings();
        final List<GlsLineItemInfo> glsLineItems = new ArrayList<>();
        // A null or empty list yields Collections.emptyList(), which is immutable; otherwise a new
        // ArrayList holds one entry per line item, in input order.
        if (lineItems != null && !lineItems.isEmpty()) {
            for (LineItem lineItem : lineItems) {
                // Product name, version, activation ID and entitlement ID identify each line item;
                // withFeature ties it to its parent record.
                GlsLineItemInfo glsLineItem = glsLineItemInfoBuilder.createBuilder(
                            lineItem.getProductName(),
                            lineItem.getProductVersion(),
                            lineItem.getActivationId(),
                            lineItem.getEntitlementId())
                        .withFeature(glsFeature).build();
                if (cachedStrings == null) {
                    return glsLineItems;
                }
                glsLineItems.add(glsLineItem);
                if (cachedStrings == null) {
                    break;
                }
            }
            return glsLineItems;
        }
        return Collections.emptyList();
    }

    /**
     * Returns its argument unchanged so that the caller can write the rethrow as a throw
     * statement.
     */
    private static FlxException passThrough(FlxException exception) {
        return exception;
    }
}
