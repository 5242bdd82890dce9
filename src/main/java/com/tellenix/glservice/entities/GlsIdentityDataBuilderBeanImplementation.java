/*
 * Hands out identity data builders already filled with the four given values, so callers can
 * change fields before calling build().
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilderBean;

public class GlsIdentityDataBuilderBeanImplementation implements GlsIdentityDataBuilderBean {

  public GlsIdentityDataBuilder createIdentityDataBuilder (String name, String publisherName,
                                                           byte[] identity, String script){
    // The null argument only selects the package-private constructor; its value is not used.
    return new GlsIdentityDataBuilderBeanImplementation$GlsIdentityDataBuilderImplementation(null)
        .setName(name).setPublisherName(publisherName).setIdentity(identity).setScript(script);
  }
}
