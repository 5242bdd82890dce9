/*
 * Defines the server's host ids: the native host ids the machine offers, and the active one among
 * them that licenses are bound to. setActiveHostId accepts only a native host id and can throw
 * FlxException; resolveActiveHostId picks the host id in force. onApplicationEvent loads the
 * configured or stored active host id once the application has started.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.lang.NonNull;

/**
 * Active host id service.
 */
public interface ActiveHostIdService
{

    /**
     * Loads the configured or stored active host id.
     */
    void onApplicationEvent();

    /**
     * Makes the given native host id the active one.
     * 
     * @param hostId the host id.
     * @throws FlxException in case of failure
     **/
    void setActiveHostId(@NonNull HostId hostId)
            throws FlxException;

    /**
     * Sets the native host ids.
     * 
     * @param hostIds this is a list of collected host ids 
     **/
    void setNativeHostIds(List<HostId> hostIds);

    /**  
     * @return immutable set of the native host ids
     */
    Set<HostId> getNativeHostIds();

    /**
     * @return the host id in force, if any
     */
    Optional<HostId> resolveActiveHostId();

    /**
     * Reports whether the given host id is among the native host ids.
     */
    boolean isNativeHostId(HostId hostid);

}
