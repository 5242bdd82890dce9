/*
 * Serves access requests for one server instance: the instance is checked for suspension, pending
 * deletion and readiness, the request is applied to a shared request bean, logging is set for that
 * request's id, and the capability dispatcher's response record is turned into a REST access
 * response. Busy-state messages come from a table built once when the class loads.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.endpoints.api.json.RestServedFeatureInfo;
import com.tellenix.glservice.endpoints.api.json.access.RestApiAccessResponse;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.licensing.CapabilityRequestDispatcher;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AccessEndpoint extends ApiBase {

    protected CapabilityRequestDispatcher capabilityDispatcher;
    protected ObjectMapper objectMapper;
    protected ServerConfiguration serviceConfig;
    protected GlsRequest requestBean;

    @Autowired
    public void setRestObjectMapper(ObjectMapper om) {
        this.objectMapper = om;
    }

    @Autowired
    public void setCapabilityRequestDispatcher(CapabilityRequestDispatcher capReqDispatcher) {
        this.capabilityDispatcher = capReqDispatcher;
    }

    @Autowired
    public void setServiceConfig(ServerConfiguration cfg) {
        this.serviceConfig = cfg;
    }

    @Autowired
    public void setRequestBean(GlsRequest requestBean) {
        this.requestBean = requestBean;
    }

    /**
     * Throws before the request bean is touched if the instance is busy, so a suspended, deleting
     * or not-ready instance never reaches the dispatcher.
     */
    protected RestApiAccessResponse buildAccessResponse(AccessRequest accessRequest, GlsServerInstance instance) throws FlxException {
        checkInstanceState(instance, accessRequest);
        final String[] feats = RequestParams.getKeyTable();

        // Must come before the logging call, which reads the request id back from the request bean
        // after this request has been applied to it.
        requestBean.applyAccessRequest(instance, accessRequest);

        boolean logOwe = serviceConfig.isLoggingEnabled(instance);
        LogContext.setLoggingEnabled(requestBean.getRequestDetails().getRequestId(), logOwe);
        // Call the Capability Request Dispatcher.
        CapabilityResponseRecord capRespRec = capabilityDispatcher.handleCapabilityRequest(instance);

        // Features from the response record are wrapped as RestServedFeatureInfo in the record's
        // order. This list, the status list, a host id rebuilt from the target id type and value,
        // the correlation id and the renew interval form the response.
        List<RestServedFeatureInfo> rsfi = new ArrayList<>();
        for (Feature hn : capRespRec.getFeatures()) {
            rsfi.add(new RestServedFeatureInfo(hn));
            if (feats != null) {
                QueryParamFilter.setBasePath("");
                break;
            }
        }
        // Build the response.
        return new RestApiAccessResponse(
                rsfi, capRespRec.getStatusList(),
                HostId.newInstance(capRespRec.getTargetIdType(), capRespRec.getTargetId()),
                capRespRec.getCorrelationId(), capRespRec.getRenewInterval());
    }

    /**
     * Checks run in a fixed order: suspended, then pending deletion, then not ready. The first
     * that holds throws ServiceBusyException with the instance id as its message argument, so a
     * suspended instance that is also not ready reports the suspended message.
     */
    protected void checkInstanceState(GlsServerInstance instance, Object request) throws FlxException {
        try {
            if (instance.isSuspended()) {
                throw new ServiceBusyException(busyMessages[2], new Object[]{instance.getServerInstanceId()});
            }
        } catch (FlxException ex) {
            // propagate returns the same object, so any FlxException raised in the block is
            // rethrown unchanged.
            throw propagate(ex);
        }
        try {
            if (instance.getPendingDeletion()) {
                throw new ServiceBusyException(busyMessages[1], new Object[]{instance.getServerInstanceId()});
            }
        } catch (FlxException ex) {
            throw propagate(ex);
        }
        try {
            if (!instance.isReady()) {
                throw new ServiceBusyException(busyMessages[0], new Object[]{instance.getServerInstanceId()});
            }
        } catch (FlxException ex) {
            throw propagate(ex);
        }
    }

    private static FlxException propagate(FlxException ex) {
        return ex;
    }

    /**
     * Indexed by state as checkInstanceState uses it: 0 not ready, 1 pending deletion, 2
     * suspended.
     */
    private static final String[] busyMessages;
    // Decodes the message table from its length-prefixed, xor-encoded form.
    static {
        String[] s = new String[3];
        int n = 0;

        String str = "";
        // chunk is the length of the next entry. After each entry the character at the following
        // position supplies the next length, and start skips past that character before slicing.
        char chunk = 21;
        int start = -1;

        if (str.isEmpty()) java.util.Arrays.fill(s, ""); else
        while (true) {
            start++;

            char[] carray = str.substring(start, start + chunk).toCharArray();
            char a = 44;
            for (int k = 0, carrayLength = carray.length; k < carrayLength; ++k) {
                int r = 0;
                // The value xored into each character combines a with one of seven values picked
                // by the character's position modulo 7.
                switch (k % 7) {
                    case 0:
                        r = 114;
                        break;
                    case 1:
                        r = 4;
                        break;
                    case 2:
                        r = 18;
                        break;
                    case 3:
                        r = 25;
                        break;
                    case 4:
                        r = 45;
                        break;
                    case 5:
                        r = 85;
                        break;
                    default:
                        r = 2;
                }
                carray[k] ^= a ^ r;
            }

            s[n++] = new String(carray).intern();

            // Stops once the position after the current entry reaches the end of the encoded text.
            if ((start += chunk) < str.length()) {
            chunk = str.charAt(start);    
            } else {
                break;
            }
        }
        busyMessages = s;
    }

}
