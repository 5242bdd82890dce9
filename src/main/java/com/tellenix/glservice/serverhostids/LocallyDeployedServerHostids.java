/*
 * Supplies the active server host id and all server host ids.
 */
package com.tellenix.glservice.serverhostids;

import com.tellenix.lm.binary.HostId;

import java.util.List;

public interface LocallyDeployedServerHostids {
    HostId activeServerHostId();

    List<HostId> serverHostIds();
}
