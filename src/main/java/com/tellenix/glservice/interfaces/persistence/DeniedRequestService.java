package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

/**
 * Stores and reads the records of denied feature requests of a server instance.
 */
public interface DeniedRequestService {

    /**
     * Saves all provided denied request records.
     */
    List<GlsDeniedRequest> saveAllDeniedRequests(List<? extends GlsDeniedRequest> records);

    /**
     * Finds the denied requests of an instance.
     */
    List<GlsDeniedRequest> findDeniedRequests(GlsServerInstance instance);

    /**
     * Finds the denied requests of an instance for one feature name and version.
     */
    List<GlsDeniedRequest> findDeniedRequestsByFeature(GlsServerInstance instance, String featureName, String featureVersion);
}
