/*
 * Fluent builder for GlsIdentityData: each setter returns the builder so calls chain, and build
 * produces the record.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsIdentityDataBuilder {

        GlsIdentityDataBuilder setName(final String identityName);

        GlsIdentityDataBuilder setPublisherName(final String publisherName);

        GlsIdentityDataBuilder setIdentity(final byte[] identityData);

        GlsIdentityDataBuilder setScript(final String checkoutScript);

        GlsIdentityData build();
}
