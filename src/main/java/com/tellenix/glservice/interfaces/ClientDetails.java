/*
 * Read-only view of a client: its Identity, host name and version string.
 */
package com.tellenix.glservice.interfaces;

public interface ClientDetails {

  Identity getIdentity();
  String getHostName();
  String getVersion();
}
