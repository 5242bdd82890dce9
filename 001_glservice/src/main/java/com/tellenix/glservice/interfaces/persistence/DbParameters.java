/*
 * Exposes database connection settings: the schema, the connection limit, the timeout, and the
 * pooled, secure and read-only flags.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface DbParameters {
    
    public String getSchema();
    
    int getMaxConnections();

    int getTimeout();

    boolean isPooled();

    boolean isSecure();
    
    boolean isReadOnly();
}
