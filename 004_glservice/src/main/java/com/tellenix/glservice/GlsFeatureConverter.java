package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.FeatureConverter;
import com.tellenix.glservice.interfaces.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.ServiceConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfoBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.LicenseType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.LineItem;
import com.tellenix.lm.binary.Timestamp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsFeatureConverter implements FeatureConverter {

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

    private ServerInstanceHostId serverInstanceHostId;

    private static final String fixedVersionFormat;

    static {
        // Decodes the stored string.
        char[] chars = "".toCharArray();
        int index = 0;
        do {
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
        return glsFeature.getSignedFeatureAsFeature();
    }

    @Override
    public GlsFeature convertFeature(final GlsServerInstance srvrInstance, final Feature feature, Timestamp updateTime) throws FlxException {
        final String[] cachedStrings = VersionParser.getCachedStrings();
        String timezone = serviceConfiguration.getTimezone(srvrInstance);

        LicenseType licType = LicenseType.CONCURRENT;

        try {
            if (feature.isMetered()) {
                licType = LicenseType.METERED;
            }

            GlsFeatureBuilder builder = glsFeatureBuilder
                    .createBuilder(feature.getName(), feature.getVersion())
                    .withLicenseType(licType)
                    .withCount(feature.getLongCount())
                    .withExpirationDate(DateUtils.convertExpiration(feature.getExpirationDate(), timezone)).withFeatureId(feature.getFeatureId())
                    .withIssuedDate(DateUtils.convert(feature.getIssuedDate(), timezone)).withIssuer(feature.getIssuer())
                    .withUndoInterval(feature.getUndoInterval())
                    .withReusable(feature.isReusable())
                    .withNotice(feature.getNotice())
                    .withOverdraft(feature.getOverdraft())
                    .withSerialNumber(feature.getSerialNumber())
                    .withStartDate(DateUtils.convert(feature.getStartDate(), timezone))
                    .withEntitlementExpiration(DateUtils.convertExpiration(feature.getEntitlementExpiration(), timezone))
                    .withBytes(feature.getBytes())
                    .withVendorName(feature.getVendorName())
                    .withVendorString(feature.getVendorString())
                    .withBorrowInterval(feature.getBorrowInterval())
                    .withRenewInterval(feature.getRenewInterval())
                    .withDictionary((Dictionary) null)
                    .withServerHostIds(HostIdListUtils.encode(Arrays.asList(feature.getServerHostIds())))
                    .withUpdateTime(DateUtils.convert(updateTime, timezone).getSeconds());

            GlsFeature glsFeature;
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
    public GlsFeature convertFeatureSync(final GlsServerInstance instance, final FeatureSync fs) {

        String fiid = fs.getName() + fs.getVersion() + fs.getFeatureId();
        return glsFeatureBuilder
                .createBuilder(fs.getName(), fs.getVersion())
                .withLicenseType(LicenseType.CONCURRENT)
                .withCount(0L)
                .withSyncCount(fs.getLongCount())
                .withServerHostIds(HostIdListUtils.encode(Collections.singletonList(serverInstanceHostId.getHostId(instance))))
                .withFeatureId(fs.getFeatureId())
                .withBorrowInterval(Integer.valueOf(0))
                .withRenewInterval(Integer.valueOf(0))
                .withBytes(fiid.getBytes(StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Build the line items using the builder.
     * @param glsFeature The GLS feature that line items are in.
     * @param lineItems The line items in the feature.
     * @return The GLS line items.
     */
    private List<GlsLineItemInfo> buildLineItems(final GlsFeature glsFeature, final List<LineItem> lineItems) {
        String[] cachedStrings = VersionParser.getCachedStrings();
        final List<GlsLineItemInfo> glsLineItems = new ArrayList<>();
        if (lineItems != null && !lineItems.isEmpty()) {
            for (LineItem lineItem : lineItems) {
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

    private static FlxException passThrough(FlxException exception) {
        return exception;
    }
}
