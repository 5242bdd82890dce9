/*
 * Factory bean that hands out client builders, each bound to the host id it is given. Every call
 * returns a new builder, so callers never share builder state.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsClientBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsClientBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

/**
 * Hands out client builders that produce {@link GlsClientEntity} instances.
 */
public class GlsClientBuilderBeanImplementation implements GlsClientBuilderBean {

    public GlsClientBuilderBeanImplementation() {}

    @Override
    public GlsClientBuilder createClientBuilder(GlsHostid hostId) {
        // hostId goes to the builder's base constructor unchanged and is not checked for null
        // here.
        return new GlsClientBuilderImplementation(hostId);
    }


}
