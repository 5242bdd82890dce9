package com.tellenix.glservice;

import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Map;

/**
 * Host match criteria read from a capability request.
 */
class RequestAdapter implements HostMatchCriteria {

    private final CapabilityRequestRecord request;

    RequestAdapter(CapabilityRequestRecord request) {
        this.request = request;
    }

    @Override
    public List<HostId> getHostIds() {
        return request.getSourceHostIds();
    }

    @Override
    public String hostNameToMatch() {
        return request.getHostName();
    }

    @Override
    public String hostTypeToMatch() {
        return request.getHostType();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return toStringMap(request.getVendorDictionary());
    }

    @Override
    public boolean matchesAnyHost() {
        return false;
    }
}
