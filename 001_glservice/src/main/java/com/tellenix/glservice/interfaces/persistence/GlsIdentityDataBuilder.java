package com.tellenix.glservice.interfaces.persistence;

/**
 * Fluent builder: each with-method returns the builder, so calls chain before build().
 */
public interface GlsIdentityDataBuilder {

        GlsIdentityDataBuilder withIdentityName(final String identityName);

        GlsIdentityDataBuilder withPublisherName(final String publisherName);

        GlsIdentityDataBuilder withIdentity(final byte[] identityData);

        GlsIdentityDataBuilder withCheckoutScript(final String checkoutScript);

        GlsIdentityData build();
}
