/*
 * STAND-IN. The publisher's credential vault (the store of the credentials with which the command
 * line and the running server's JMX operations authenticate each other) can't be had here. This
 * stand-in holds no credential and refuses every request for one, so no JMX connection is let in.
 */
package com.tellenix;

public interface CredentialVault {

    /**
     * @param id the credential's id
     * @return the credential the caller presents
     * @throws SecurityException always: this stand-in holds no credential
     */
    String getCredential(int id);

    /**
     * @param id the credential's id
     * @return the credential a presented one is checked against
     * @throws SecurityException always: this stand-in holds no credential
     */
    String getValue(int id);
}
