/*
 * Base for host-id endpoints. It resolves a host-id type name, defaulting to the string type when
 * none is given, and asks the injected host-id builder to create the matching GlsHostid for a key.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.ValueLookup;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base endpoint class for host id services.
 *
 */

public class HostIdEndpoint extends ApiBase {

    protected ObjectMapper objectMapper;
    /**
     * Private, so subclasses reach the builder only through lookupHostId.
     */
    private GlsHostIdBuilderBean hostidBean;
    protected ServerConfiguration config;
    protected ValueLookup licenseOverride;
    protected EntityManager entityManager;

    @Autowired
    public void setObjectMapper(ObjectMapper om) {
        this.objectMapper = om;
    }

    @Autowired
    public void setHostidBean(GlsHostIdBuilderBean hostBuilderBean) {
        this.hostidBean = hostBuilderBean;
    }

    @Autowired
    public void setConfig(ServerConfiguration cfg) {
        this.config = cfg;
    }

    @Autowired
    public void setOverride(ValueLookup ovr) {
        this.licenseOverride = ovr;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    protected GlsHostid lookupHostId(String hidType, String hidKey) throws FlxException {
        final HostIdType hostIdType;
        try {
            // A null type means HostIdType.STRING, and any other name goes through
            // HostId.parseIdType. A name it rejects ends the lookup with that FlxException, passed
            // through propagate unchanged, before the builder is called.
            hostIdType = (null == hidType) ? HostIdType.STRING : HostId.parseIdType(hidType);
        } catch (FlxException ex) {
            throw propagate(ex);
        }
        return hostidBean.createHostId(hidKey, hostIdType);
    }

    private static FlxException propagate(FlxException ex) {
        return ex;
    }

}
