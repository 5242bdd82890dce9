/*
 * Supplies the active server's host id and a list of server host ids.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.HostId;

import java.util.List;

public interface ServerHostIdProvider {

    HostId activeServerHostId();
    List<HostId> serverHostIds();

}
