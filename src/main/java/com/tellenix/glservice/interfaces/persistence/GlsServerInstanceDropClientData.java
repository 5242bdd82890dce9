package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * The client-drop record of a server instance: when clients were last dropped.
 */
public interface GlsServerInstanceDropClientData
{
    void setLastClientDropTime(Timestamp lastClientDropTime);
}
