package com.tellenix.glservice.rest;

import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.tellenix.glservice.jconfig.PersistenceConfiguration;

/**
 * Custom Module class that enables customized abstract type resolvers.
 */
class PersistenceModule extends SimpleModule {

    /** Serial version id. */
    private static final long serialVersionUID = 1L;

    /** Currently active persistence configuration. */
    final PersistenceConfiguration configuration;

    /**
     * Creates module.
     *
     * @param moduleName name of the module to create
     * @param config active persistence configuration, can be <code>null</code>
     */
    PersistenceModule(String moduleName, PersistenceConfiguration config) {
        super(moduleName);
        this.configuration = config;
    }

    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        if (this.configuration != null) {
            SimpleAbstractTypeResolver resolver = new SimpleAbstractTypeResolver();
            this.configuration.registerAbstractTypeResolver(resolver);
            context.addAbstractTypeResolver(resolver);
        }
    }
}
