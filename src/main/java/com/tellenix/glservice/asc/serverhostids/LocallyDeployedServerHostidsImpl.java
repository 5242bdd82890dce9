package com.tellenix.glservice.asc.serverhostids;

import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.glservice.serverhostids.LocallyDeployedServerHostids;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The host ids of the machine the locally-deployed server runs on, as the active host id
 * service holds them: its native host ids and the one chosen as active.
 */
public class LocallyDeployedServerHostidsImpl implements LocallyDeployedServerHostids {

    @Autowired
    private ActiveHostIdService activeHostIdService;

    /**
     * @return the active host id, or null if the machine has none
     */
    @Override
    public HostId activeServerHostId() {
        return activeHostIdService.resolveActiveHostId().orElse(null);
    }

    /**
     * @return the machine's native host ids
     */
    @Override
    public List<HostId> serverHostIds() {
        return new ArrayList<>(activeHostIdService.getNativeHostIds());
    }
}
