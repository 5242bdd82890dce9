/*
 * Stores, finds and removes back-office responses keyed by server instance and hostid, with each
 * method passing straight through to the response repository. The save, invalidate and delete
 * methods run under the licensing transaction annotation, while the lookup does not.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.dbservice.BackOfficeResponseDbService;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.repositories.GlsBackOfficeResponseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * Mixin DbService for front end
 *
 */
@Profile("datacenter")
public class FrontEndDbServiceImpl implements BackOfficeResponseDbService {

    /**
     * Optional at injection: if no repository bean exists, the field stays null, so one must be
     * present before any method here is called.
     */
    @Autowired(required = false)
    private GlsBackOfficeResponseRepository boResponseRepository;

    @Override
    public GlsBackOfficeResponse findBackOfficeResponse(GlsServerInstance instance, GlsHostid hostid) {
        return boResponseRepository.findByInstanceAndHostid(instance, hostid);
    }

    @LicensingTransaction
    public GlsBackOfficeResponse saveBackOfficeResponse(final GlsBackOfficeResponse response) {
        return boResponseRepository.save(response);
    }

    /**
     * Removes the stored responses for one hostid in a single repository call; the instance-wide
     * variant below does the same for a whole server instance.
     */
    @LicensingTransaction
    public void invalidateBackOfficeResponse(GlsHostid hostid) {
        boResponseRepository.deleteResponses(hostid);
    }

    /**
     * Declared with retries set to zero, unlike the other write methods, which use the
     * annotation's default.
     */
    @Override
    @LicensingTransaction(retries = 0)
    public void deleteBackOfficeResponse(final GlsBackOfficeResponse response) {
        boResponseRepository.delete(response);
    }

    @LicensingTransaction
    public void invalidateBackOfficeResponses(final GlsServerInstance instance) {
        boResponseRepository.deleteResponses(instance);
    }

}
