/*
 * Fluent builder for GlsBackOfficeResponseEntity: create() fixes the host id, the optional with*
 * calls set the update time and the response bytes, and build() copies these values into a new
 * entity through its setters. The instance and confirmation flag are not set here, so the caller
 * has to set the instance before the entity is saved.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;

public class GlsBackOfficeResponseEntity$Builder
{
    private GlsHostid   hostid           = null;
    private byte[]      response         = null;
    /**
     * Defaults to the time the builder was constructed, in milliseconds, unless withUpdateTime
     * overrides it.
     */
    private long        updateTime       = System.currentTimeMillis();

    private GlsBackOfficeResponseEntity$Builder( final GlsHostid hostid ) {
        this.hostid = hostid;
    }

    public GlsBackOfficeResponseEntity$Builder withUpdateTime( final long updateTime ) {
        this.updateTime = updateTime;
        return this;
    }

    public GlsBackOfficeResponseEntity$Builder withResponse( final byte[] response ) {
        this.response = response;
        return this;
    }

    /**
     * The host id goes through the entity's setHostid, which stores a copy. The response array
     * reference is passed as it is, so later changes to that array show in the entity.
     */
    public GlsBackOfficeResponseEntity build() {
        final GlsBackOfficeResponseEntity glsBackOfficeResponseEntity = new GlsBackOfficeResponseEntity();
        glsBackOfficeResponseEntity.setUpdateTime( this.updateTime );
        glsBackOfficeResponseEntity.setHostid( this.hostid );
        glsBackOfficeResponseEntity.setResponse( this.response );
        return glsBackOfficeResponseEntity;
    }

    public static GlsBackOfficeResponseEntity$Builder create( final GlsHostid hostid ) {
        return new GlsBackOfficeResponseEntity$Builder( hostid );
    }
}
