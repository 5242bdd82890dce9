/*
 * Derives host IDs for the datacenter profile from the server instance itself. Each instance's ID
 * is a STRING-type host ID built from its server instance ID, and getHostIds wraps that one ID in
 * a new list. URL variables come straight from the instance's own map.
 */
package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Profile;

@Profile({"datacenter"})
public class DatacenterServerInstanceHostId implements ServerInstanceHostId
{
    public HostId getHostId(GlsServerInstance serverInstance) {

        return HostId.newInstance(SharedConstants.HostIdType.STRING, serverInstance.getServerInstanceId());
    }

    public List<HostId> getHostIds(GlsServerInstance serverInstance) 
    {
        List<HostId> serverHostIds = new ArrayList<HostId>();
        HostId id = getHostId(serverInstance);
        serverHostIds.add(id);

        return serverHostIds;
    }

    /**
    * get URL variables for this server instance.
    */
    public Map<String, String> getUrlVariables(GlsServerInstance serverInstance) 
    {
        return serverInstance.getServerInstanceUrlVariableMap();
    }

    public boolean isHostIdAvailable(GlsServerInstance serverInstance) {

        // The ID is built from the instance's own ID rather than looked up, so availability is
        // reported as true without any check.
        return true;
    }

}
