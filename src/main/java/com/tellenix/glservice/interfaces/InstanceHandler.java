package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ClientSession;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

/**
 * Handler applied to a server instance within a client session.
 */
public interface InstanceHandler {

    /**
     * Handle the server instance for the supplied session.
     *
     * @param serverCtx session context
     * @param server server instance
     */
    void handle(ClientSession serverCtx, GlsServerInstance server) throws FlxException;
}
