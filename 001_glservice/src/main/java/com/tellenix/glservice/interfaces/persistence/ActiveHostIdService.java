/*
 * Defines storage for active host ids: saving one host id or a batch, reading the whole stored set
 * or only the most recently updated entry, purging every entry, and checking whether a host id is
 * present. It also manages HostIdRegistry listeners through addListener and removeListener, which
 * an implementation notifies when the active host id changes. A registry therefore sees only the
 * changes made after it was added. saveHostId and purge can throw FlxException, while saveHostIds
 * declares no checked exception.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.AttributedHostId;
import com.tellenix.glservice.interfaces.HostIdRegistry;
import com.tellenix.lm.FlxException;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.lang.NonNull;

/**
 * Active host id storage.
 */
public interface ActiveHostIdService
{

    /**
     * saves the given active host id.
     * 
     * @param hostId the host id.
     * @throws FlxException in case of failure
     **/
    void saveHostId(@NonNull AttributedHostId hostId)
            throws FlxException;

    /**
     * saves the given host ids.
     * 
     * @param hostIds this is a list of collected host ids 
     **/
    void saveHostIds(List<AttributedHostId> hostIds);

    /**  
     * @return immutable set of active host id stored
     */
    Set<AttributedHostId> getHostIds();

    /**
     * @return last updated active host id
     */
    Optional<AttributedHostId> findHostId();

    /**
     * purge all host id entries
     */
    void purge()
            throws FlxException;

    /**
     * registers the given registry to be notified about changes of the
     * active host id.
     * 
     * @param hostIdRegistry the registry to notify
     */
    void addListener(HostIdRegistry hostIdRegistry);

    /**
     * unregisters the given registry.
     * 
     * @param hostIdRegistry the registry to remove
     */
    void removeListener(HostIdRegistry hostIdRegistry);

    /**
     * Reports whether the given host id is among the stored active host ids.
     */
    boolean containsHostId(AttributedHostId hostId);

}
