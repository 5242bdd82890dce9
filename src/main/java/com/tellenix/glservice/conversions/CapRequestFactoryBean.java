/*
 * Implements CapabilityRequestFactory by passing each of its three inputs (a stored record, an
 * access request or a preview request) to the matching CapRequestFactoryBean$CapRequest
 * constructor. It also owns the static marker array that the request class reads in its helpers
 * and may replace; the field starts null.
 */
package com.tellenix.glservice.conversions;

import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.CapabilityRequestFactory;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.RequestContext;
import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.signer.SignerException;

public class CapRequestFactoryBean implements CapabilityRequestFactory {
    /**
     * Static, so one value is shared by every factory and request object.
     */
    private static int[] marker;

    @Override
    public RequestContext buildFromRecord(GlsServerInstance instance, CapabilityRequestRecord capRequest) {
        return new CapRequestFactoryBean$CapRequest(capRequest);
    }

    @Override
    public RequestContext buildFromAccessRequest(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean,
            AccessRequest capRequest) throws SignerException {
        return new CapRequestFactoryBean$CapRequest(instance, capReqBean, capRequest);
    }

    @Override
    public RequestContext buildFromPreview(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean,
            SyncConfig configuration, PreviewRequest capRequest) throws SignerException {
        return new CapRequestFactoryBean$CapRequest(instance, capReqBean, configuration, capRequest);
    }

    static {
        if (getMarker() != null) {
            setMarker(new int[5]);
        }
    }

    /**
     * Replaces the shared array; the record constructor of CapRequest calls this when FormatLogger
     * has loggers.
     */
    public static void setMarker(int[] marker) {
        CapRequestFactoryBean.marker = marker;
    }

    public static int[] getMarker() {
        return marker;
    }
}
