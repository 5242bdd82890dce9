/*
 * Tells whether one server instance is available by asking a ServerInstanceHostId about that
 * instance. It also holds a static scheduler array that the other scheduling classes read and
 * replace through the static accessors.
 */
package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.scheduling.AvailabilityFunctor;

/**
 * Availability functor that adds the needed context for determining
 * the availability of a server instance.
 */
public class InstanceAvailability implements AvailabilityFunctor {

    private GlsServerInstance instance;
    private ServerInstanceHostId hostIds;
    
    static {
        // Installs a two-slot array at class load only if no array is set yet.
        if (getSchedulers() == null) {
            setSchedulers(new ConfiguredThreadPoolTaskScheduler[2]);
        }
    }

    public InstanceAvailability(GlsServerInstance inst, ServerInstanceHostId serverHostIds) {
        instance = inst;
        hostIds = serverHostIds;
    }

    @Override
    public boolean isAvailable() {
        // Each call goes straight to the host-id lookup and nothing is cached here, so the answer
        // reflects the lookup's state at that moment.
        return hostIds.isHostIdAvailable(instance);
    }
    
    public static void setSchedulers(ConfiguredThreadPoolTaskScheduler[] newSchedulers) {
      schedulers = newSchedulers;
    }

    public static ConfiguredThreadPoolTaskScheduler[] getSchedulers() {
      return schedulers;
    }

    /**
     * One array shared across the whole process, not per instance.
     */
    private static ConfiguredThreadPoolTaskScheduler[] schedulers;
  
}
