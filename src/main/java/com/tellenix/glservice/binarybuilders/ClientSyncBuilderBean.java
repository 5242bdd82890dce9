package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

public interface ClientSyncBuilderBean {

    /**
     * Either seeds the builder with a server instance, target device, timestamp and served status,
     * or with the timestamp alone.
     */
    ClientSyncBuilder createBuilder(GlsServerInstance instance, HostId targetDevice, Timestamp timestamp, SharedConstants.PropServedStatus servedStatus);

    ClientSyncBuilder createBuilder(Timestamp timestamp);

}
