/*
 * Adapts a persisted GlsClient to HostMatchCriteria by reading the host name, host type,
 * dictionary and hostids from it on every call, with nothing cached. It never reports a
 * match-any-host wildcard.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

// Host match criteria read from a persisted GlsClient.
class ClientAdapter implements HostMatchCriteria {
    private final GlsClient client;

    public ClientAdapter(GlsClient client) {
        this.client = client;
    }

    @Override
    public List<HostId> getHostIds() {
        final List<HostId> hostIds;
        try {
            // Only the first two collected hostids are used.
            hostIds = HostId.stringToList(client.getCollectedHostIds());
            // If the collected string parses to three hostids, only the first two are returned, as
            // a subList view of the parsed list.
            return hostIds.size() <= 2 ? hostIds : hostIds.subList(0, 2);
        } catch (FlxException e) {
            // Fall back to the request hostid
            final GlsHostid requestHostid = client.getRequestHostid();
            if (requestHostid != null) {
                return Collections.singletonList(HostId.newInstance(requestHostid.getHostidType(), requestHostid.getHostidValue()));
            }
            return Collections.emptyList();
        }
    }

    private static FlxException passThrough(FlxException exception) {
        return exception;
    }

    @Override
    public String hostNameToMatch() {
        return client.getHostName();
    }

    @Override
    public String hostTypeToMatch() {
        return client.getHostType();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return toStringMap(client.getDictionary());
    }

    @Override
    public boolean matchesAnyHost() {
        return false;
    }


}
