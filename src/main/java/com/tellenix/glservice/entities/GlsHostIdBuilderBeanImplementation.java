/*
 * Builds GlsHostid values, each a new GlsHostIdImplementation made from a value string and a type;
 * the other methods default the type, parse a full string, or take value and type from an existing
 * HostId or GlsHostid.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.util.Objects;

/*! Class responsible for creation of instances of {@link GlsHostid}
 */
public class GlsHostIdBuilderBeanImplementation implements GlsHostIdBuilderBean {

  public GlsHostid createHostId(String hostidValue) {

    // Without an explicit type, the value is treated as a STRING host id.
    return createHostId (hostidValue, SharedConstants.HostIdType.STRING);
  }

  @Override
  public GlsHostid createHostId(String hostidValue, SharedConstants.HostIdType hostidType) {

    return new GlsHostIdImplementation(hostidValue, hostidType);
  }

  public GlsHostid parseHostId(String completeHostId) {
    return GlsHostIdImplementation.parse(completeHostId);
  }

  @Override
  public GlsHostid fromHostId (HostId hostid) {
    // A null argument fails here with NullPointerException instead of inside the getter calls
    // below.
    Objects.requireNonNull(hostid);
    return createHostId (hostid.getValue(), hostid.getType());
  }

  public GlsHostid copyHostId(GlsHostid other) {
    Objects.requireNonNull(other);
    return createHostId(other.getHostidValue(), other.getHostidType());
  }

}
