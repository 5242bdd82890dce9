package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ClientSession;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

/**
 * ClientSession context factory.
 */
public interface ContextFactory {

    /**
     * Generate a session context for this instance.
     *
     * @param serverInstance running server instance
     * @param clients clients of this server
     * @param asOfTime timestamp
     * @param host host id
     * @param hostType host id type
     * @return the created ClientSession
     */
    ClientSession createContext(GlsServerInstance serverInstance, List<GlsClient> clients, Timestamp asOfTime, String host, SharedConstants.HostIdType hostType) throws FlxException;
}
