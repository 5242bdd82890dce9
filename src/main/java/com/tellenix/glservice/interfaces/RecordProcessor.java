package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import java.util.List;

/**
 * Interface for record queries.
 *
 */
public interface RecordProcessor {

    /**
     * List features.
     *
     * @param slot target name
     * @return features
     */
    List<? extends GlsFeature> listFeatures(String slot) throws FlxException;

    /**
     * List servers.
     *
     * @param slot entry group
     * @return servers
     */
    List<? extends GlsServerInstance> listServers(EntryGroup slot) throws FlxException;

    /**
     * List names.
     *
     * @return names
     */
    List<String> listNames() throws FlxException;

    /** Return the count of records matching the list. */
    long countRecords(NamedList slot) throws FlxException;

    /** Process the requested entries. */
    void processRecords(RequestGroup states, UsageReconciler rer)
        throws FlxException;
}
