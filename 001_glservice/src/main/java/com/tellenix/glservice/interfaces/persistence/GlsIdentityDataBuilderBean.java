package com.tellenix.glservice.interfaces.persistence;

public interface GlsIdentityDataBuilderBean {

    /**
     * Returns a builder already filled with all four values; call build() to get the entity.
     */
    GlsIdentityDataBuilder create(final String identityName, final String publisherName, final byte[] identityData, final String checkoutScript);

}
