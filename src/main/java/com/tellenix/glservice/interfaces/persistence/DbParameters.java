/*
 * Exposes database connection settings: whether the database is SQL Server, and the transaction
 * isolation level connections default to.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface DbParameters {
    
    boolean isSqlServer();

    int getDefaultTransactionIsolation();
}
