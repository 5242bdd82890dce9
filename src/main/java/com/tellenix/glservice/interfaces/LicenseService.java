/*
 * Service entry point: processRequest handles a LicenseRequest and reports usage through the
 * supplied UsageListener, while the other methods look up features by client id, instances for a
 * LicenseResponse, a count for a FeatureGroup and a list of names; every method may throw
 * FlxException.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import java.util.List;

public interface LicenseService {

    public void processRequest(LicenseRequest request, UsageListener listener) throws FlxException;

    public List<? extends GlsFeature> getFeatures(String clientId) throws FlxException;
    public List<? extends GlsServerInstance> getInstances(LicenseResponse response) throws FlxException;

    public long getCount(FeatureGroup group) throws FlxException;

    public List<String> getNames() throws FlxException;
}
