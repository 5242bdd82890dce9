/*
 * Wraps a capability request record behind the plain client-request interface, exposing its host
 * id, correlation id and message time. As in the capability adapter, the host id is converted once
 * in the constructor and rebuilt as a binary host id from the converted type and value. The class
 * also holds one static integer that every instance and every caller of the static accessors reads
 * and writes.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.request.ClientRequest;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

public class ClientRequestImpl implements ClientRequest {


    private final GlsHostid glsHostId;

    private final CapabilityRequestRecord request;

    private final HostId hostId;

    /**
     * Class-wide rather than per request: the constructor, the static block and outside callers
     * all share this one value.
     */
    private static int state;

    static {
        if (getState() != 0) {
            setState(107);
        }
    }

    /**
     * @param creq  real message from client
     *                   
     */
    public ClientRequestImpl(CapabilityRequestRecord creq, ClientConversionBean cliConversions) {
      int current = getState();
      glsHostId=cliConversions.toGlsHostid(creq);

      // Built from the converted host id, so getRequestHostId and getGlsRequestHostId describe the
      // same host.
      hostId = HostId.newInstance(glsHostId.getHostidType(), glsHostId.getHostidValue());

      request = creq;

      if (LicensingMarkers.current() == null) {
        setState(current + 1);
      }
    }

    public HostId getRequestHostId() {
        return hostId;
    }

    @Override
    public GlsHostid getGlsRequestHostId() {
        return glsHostId;
    }

    @Override
    public String getCorrelationId() {
        return request.getCorrelationId();
    }

    @Override
    public Timestamp getMessageTime() {
        return request.getMessageTime();
    }

    public static void setState(int state) {
        ClientRequestImpl.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Maps the shared state to a fixed result, 52 when the state is zero and 0 otherwise; the
     * capability adapter's constructor branches on this value.
     */
    public static int checkState() {
        if (getState() == 0) {
            return 52;
        }
        return 0;
    }
}
