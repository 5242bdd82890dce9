package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * The capability record of a server instance: when and from which host id its licenses were last
 * updated, and when the back office was last reached.
 */
public interface GlsServerInstanceCapabilityData
{
    Long getId();

    void setLastUpdateTime(Timestamp lastUpdateTime);

    Timestamp getLastBackOfficeConnection();

    void setLastBackOfficeConnection(Timestamp lastCloudConnection);
}
