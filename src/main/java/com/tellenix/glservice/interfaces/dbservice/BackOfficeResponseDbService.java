package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public interface BackOfficeResponseDbService {

    /**
     * Find current BackOffice response for given server instance from local database.
     *
     * @param serverInstance  Server instance that uses given response
     * @param currentHostId   Current HostId in use
     * @return Current BackOffice response for given hostid.
     */
    GlsBackOfficeResponse findBackOfficeResponse(GlsServerInstance serverInstance, GlsHostid currentHostId);

    /**
     * Invalidate response for given hostid.
     *
     * @param hostId Hostid whose response is invalidated
     */
    void invalidateBackOfficeResponse(GlsHostid hostId);

    /**
     * Invalidate all responses for given server instance
     *
     * @param instance Instance to invalidate
     */
    void invalidateBackOfficeResponses(GlsServerInstance instance);

    /**
     * Delete back office response from database
     *
     * @param response Response to delete
     */
    void deleteBackOfficeResponse(GlsBackOfficeResponse response);

    /**
     * Save new BackOffice response to DB.
     *
     * @param response Response to save to Database
     * @return Saved response
     */
    GlsBackOfficeResponse saveBackOfficeResponse(GlsBackOfficeResponse response);
}
