/*
 * Factory for client sync builders. One overload returns an empty builder. The other pre-fills the
 * enterprise id, served status, server id and type, and a fixed server name decoded once at class
 * load. That second overload can also flip a shared initialised flag, depending on the host-id
 * keys state.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.ClientSyncBuilder;
import com.tellenix.glservice.binarybuilders.ClientSyncBuilderBean;
import com.tellenix.glservice.conversions.HostIdKeys;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

public class ClientSyncBuilderBeanImplementation implements ClientSyncBuilderBean {
    private static final String defaultServerName;
    static {
        // The server name is decoded once at class load by XOR-ing each char with a constant and a
        // key that repeats every seven positions.
        char[] chars  = "".toCharArray();
        for (int i=0, iSize=chars.length; i < iSize; i++)
        chars[i] ^= (80 ^ (
                i % 7 == 0 ? 60 : i % 7 == 1 ? 54 : i % 7 == 2 ? 94
                : i % 7 == 3 ? 79 : i % 7 == 4 ? 115 : i % 7 == 5 ? 5 : 88));defaultServerName = new String(chars).intern();
    }

    @Override
    public ClientSyncBuilder createBuilder(Timestamp lastUpdateTime) {
        return new ClientSyncBuilderBeanImplementation$ClientSyncBuilderImplementation(lastUpdateTime);
    }

    @Override
    public ClientSyncBuilder createBuilder(GlsServerInstance serverInstance, HostId serverHostId, Timestamp lastUpdateTime, SharedConstants.PropServedStatus servedStatus) {
        // Captured before the builder is made, so the flag update below is based on the value seen
        // on entry.
        boolean flag = FeatureBuilderBeanImplementation.isInitialized();
        ClientSyncBuilder result = new ClientSyncBuilderBeanImplementation$ClientSyncBuilderImplementation(lastUpdateTime)
                .withEnterpriseId(serverInstance.getEnterpriseId())
                .withServedStatus(servedStatus)
                .withServerId(serverHostId.getValue())
                .withServerIdType(serverHostId.getType())
                .withServerName(defaultServerName);
        // When host-id keys are enabled, the shared initialised flag is set to the opposite of the
        // value read on entry.
        if (HostIdKeys.isEnabled()) {
            FeatureBuilderBeanImplementation.setInitialized(!flag);
        }
        return result;
    }

}
