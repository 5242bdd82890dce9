/*
 * Supplies host IDs for the lls profile from the locally deployed host ID source; the server
 * instance passed in plays no part in choosing the ID. getHostIds and isHostIdAvailable both
 * depend on whether that active ID is null. URL variables extend the instance's map with entries
 * keyed from the static keyNames table, which is built once at class load.
 */
package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.ServerInstanceConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.serverhostids.LocallyDeployedServerHostids;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile({"lls"})
public class LocallyDeployedServerInstanceHostId implements ServerInstanceHostId
{
    @Autowired
    LocallyDeployedServerHostids serverHostId;
    
    @Autowired
    ServerInstanceConfiguration config;

    public HostId getHostId(GlsServerInstance serverInstance)
    {
        return serverHostId.activeServerHostId();
    }

    public List<HostId> getHostIds(GlsServerInstance serverInstance)
    {
        List<HostId> serverHostIds = new ArrayList<>();
        HostId id = getHostId(serverInstance);
        // A missing active ID gives an empty list rather than a list holding null.
        if (id != null) {
            serverHostIds.add(id);
        }

        return serverHostIds;
    }

    /**
     * get URL variables for this server instance, adding the host UUID when known.
     */
    public Map<String, String> getUrlVariables(GlsServerInstance serverInstance)
    {
        Map<String, String> variables = serverInstance.getServerInstanceUrlVariableMap();
        // Adds a fixed entry whose key and value are the first two keyNames entries; the third
        // entry is the key for the host UUID below.
        variables.put(keyNames[0], keyNames[1]);
        byte[] hostUUID = serverInstance.getHostUUID();
        // The UUID entry is added only when the instance has a host UUID, and StringUtil.toUUID
        // formats it.
        if(hostUUID != null)
            variables.put(keyNames[2], StringUtil.toUUID(hostUUID));
        return variables;
    }

    /**
     * fetch server's hostId to see if it is available or not
     */
    public boolean isHostIdAvailable(GlsServerInstance serverInstance)
    {
        return (getHostId(serverInstance) != null);
    }

    private static final String[] keyNames;

    // decodes the map keys: length-prefixed chunks, each char xor-ed with a position key
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        // The first chunk is 14 chars long. After each chunk, the char just past it gives the next
        // chunk's length. The loop stops once no chars remain.
        int chunkLength = 14;
        int position = -1;
        if (length > 0)
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0: mask = 82; break;
                    case 1: mask = 109; break;
                    case 2: mask = 9; break;
                    case 3: mask = 44; break;
                    case 4: mask = 53; break;
                    case 5: mask = 37; break;
                    default: mask = 38; break;
                }
                // Each char is XOR-ed with 121 XOR a mask chosen by its index within the chunk,
                // and the masks repeat every seven chars.
                chars[i] = (char) (chars[i] ^ (121 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        }
        keyNames = decoded;
    }

}
