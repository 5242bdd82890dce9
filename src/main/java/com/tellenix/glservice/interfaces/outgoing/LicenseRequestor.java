package com.tellenix.glservice.interfaces.outgoing;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;

import java.util.List;

/**
 * Asks the back office for the licences of a server instance: sends capability requests online,
 * builds them for offline transfer and applies the responses.
 */
public interface LicenseRequestor {

    /**
     * Set the activation (rights) ids the next capability request of the instance carries.
     *
     * @param instanceId server instance id
     * @param rights the activation ids
     */
    void setActivationRights(String instanceId, List<ActivationId> rights);

    /**
     * Set the alias the instance is known by at the back office.
     *
     * @param instanceId server instance id
     * @param alias the alias
     */
    void setServerAlias(String instanceId, String alias);

    /**
     * Send a capability request for the instance to the back office and apply the response.
     *
     * @param instance the server instance
     * @param force true to send even if nothing changed
     * @return the status of the response
     */
    StatusList sendCapabilityRequest(GlsServerInstance instance, boolean force) throws FlxException;

    /**
     * Build a capability request for the instance, to be carried to the back office offline.
     *
     * @param instance the server instance
     * @param rights activation ids to include, or null
     * @param force true to build even if nothing changed
     * @return the request
     */
    CapabilityRequestRecord createCapabilityRequest(GlsServerInstance instance, List<ActivationId> rights,
                                                    boolean force) throws FlxException;

    /**
     * Apply a capability response that was carried from the back office.
     *
     * @param instance the server instance
     * @param response the response message
     * @param status receives the status of the response
     * @return true if the response was applied
     */
    boolean processCapabilityResponse(GlsServerInstance instance, Record.PropertyMap response, StatusList status)
            throws FlxException;
}
