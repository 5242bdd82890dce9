/*
 * Creates a GlsIdentityDataBuilder from a name, publisher, identity bytes and checkout script.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsIdentityDataBuilderBean {

    GlsIdentityDataBuilder createIdentityDataBuilder(final String identityName, final String publisherName, final byte[] identityData, final String checkoutScript);

}
