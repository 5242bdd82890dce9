/*
 * Carries the state of one capability request while it is handled. The request record is fixed at
 * construction. The server instance, host id, signer, status list, response and back-office
 * results are filled in by later steps through setters and read back through getters, and any
 * field not yet set reads as null. A class-wide initialized flag is also kept, and it is set to
 * true when the class loads.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.signer.Signer;

public class ResponseInfo {
    private GlsHostid hostid;
    private GlsServerInstance serverInstance;
    /**
     * This is the only final instance field, so the request cannot be replaced after construction.
     */
    private final CapabilityRequestRecord capabilityRequest;
    private Signer signer = null;
    private StatusList statusList;
    private CapabilityResponseRecord capabilityResponse;
    private CapabilityResponseRecord backOfficeCapabilityResponse;
    private GlsBackOfficeResponse backOfficeResponse;
    /**
     * This is a class-wide flag, shared by every ResponseInfo rather than kept per request.
     */
    private static boolean initialized;

    static {
        // The flag starts false, so needsInitialization returns true on first load and the flag
        // becomes true here.
        if (needsInitialization())
            setInitialized(true);
    }

    /**
     * The constructor is package-private, so only code in this package can create one, and the
     * instance passed here may later be replaced through setServerInstance.
     */
    ResponseInfo(final GlsServerInstance serverInstance,
            final CapabilityRequestRecord capabilityRequest) {
        this.serverInstance = serverInstance;
        this.capabilityRequest = capabilityRequest;
    }

    public GlsServerInstance getInstance() {
        return this.serverInstance;
    }

    /**
     * This overwrites the constructor's instance, and getInstance returns whichever value was
     * stored last.
     */
    public void setServerInstance(final GlsServerInstance instance) {
        this.serverInstance = instance;
    }

    public CapabilityRequestRecord getCapabilityRequest() {
        return this.capabilityRequest;
    }

    public Signer getSigner() {
        return this.signer;
    }

    public void setSigner(final Signer signer) {
        this.signer = signer;
    }

    public CapabilityResponseRecord getCapabilityResponse() {
        return this.capabilityResponse;
    }

    public void setCapabilityResponse(final CapabilityResponseRecord capResp) {
        this.capabilityResponse = capResp;
    }

    public CapabilityResponseRecord getBackOfficeCapabilityResponse() {
        return this.backOfficeCapabilityResponse;
    }

    public void setBackOfficeCapabilityResponse(final CapabilityResponseRecord boCapResp) {
        this.backOfficeCapabilityResponse = boCapResp;
    }

    public GlsBackOfficeResponse getBackOfficeResponse() {
        return this.backOfficeResponse;
    }

    public void setBackOfficeResponse(final GlsBackOfficeResponse backOfficeResponse) {
        this.backOfficeResponse = backOfficeResponse;
    }

    public GlsHostid getHostid() {
        return this.hostid;
    }

    public void setHostid(final GlsHostid hostid) {
        this.hostid = hostid;
    }

    public StatusList getStatusList() {
        return this.statusList;
    }

    public void setStatusList(final StatusList statusList) {
        this.statusList = statusList;
    }

    public static void setInitialized(boolean initialized) {
        ResponseInfo.initialized = initialized;
    }

    public static boolean getInitialized() {
        return initialized;
    }

    /**
     * Simply returns the negation of getInitialized.
     */
    public static boolean needsInitialization() {
        if (!getInitialized()) {
            return true;
        }
        return false;
    }
}
