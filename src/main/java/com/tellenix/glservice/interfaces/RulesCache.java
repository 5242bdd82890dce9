package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.io.IOException;

/**
 * Cache of the licensing rules (the model) of each server instance: applies the model to
 * requests and clients, and stores, reloads and resets the rules.
 */
public interface RulesCache {

    /**
     * Apply the instance's model to a capability request.
     */
    ModelResult getModelResult(GlsServerInstance instance, CapabilityRequestRecord request);

    /**
     * Apply the instance's model to a client.
     */
    ModelResult computeModeledResult(GlsServerInstance instance, GlsClient client);

    /**
     * Apply a capability response from the back office to the instance and rebuild its model.
     *
     * @return the updated instance
     */
    GlsServerInstance update(GlsServerInstance instance, Signer signer, Timestamp updateTime,
                             CapabilityResponseRecord response) throws FlxException;

    /**
     * Load the instance's model unless it is loaded.
     */
    void ensureLoaded(GlsServerInstance instance) throws FlxException;

    /**
     * Prepare the instance's model for a change of its reservations.
     */
    void prepare(GlsServerInstance instance) throws FlxException;

    /**
     * Rebuild the instance's model after its reservations changed.
     */
    void rebuild(GlsServerInstance instance) throws FlxException;

    /**
     * Return the instance's rules as JSON, or null if it has none.
     */
    String getRulesJson(GlsServerInstance instance) throws FlxException;

    /**
     * Return the instance's rules script, or null if it has none.
     *
     * @param withDefaults true to return the default script where the instance has none
     */
    String getRulesScript(GlsServerInstance instance, boolean withDefaults) throws FlxException;

    /**
     * Prepare the instance for a new rules script.
     */
    void prepareRulesUpdate(GlsServerInstance instance) throws FlxException;

    /**
     * Parse, store and apply a new rules script for the instance.
     */
    void storeRulesScript(GlsServerInstance instance, String rules) throws FlxException;

    /**
     * Delete the instance's rules and install the default model.
     */
    void installDefaultModelAfterDeletingRules(GlsServerInstance instance) throws FlxException, IOException;

    /**
     * Install the default model after the instance's reservations were deleted.
     */
    void installDefaultModelAfterDeletingReservations(GlsServerInstance instance) throws FlxException, IOException;
}
