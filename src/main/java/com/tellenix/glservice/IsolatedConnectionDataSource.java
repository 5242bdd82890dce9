/*
 * Wraps a single connection taken from another data source, hands it out at read-committed
 * isolation, and on close restores its original isolation level before destroying it.
 */
package com.tellenix.glservice;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.lang.NonNull;

class IsolatedConnectionDataSource extends SingleConnectionDataSource implements AutoCloseable {
    private final int originalIsolation;
    
    public IsolatedConnectionDataSource(final DataSource dataSource) throws SQLException {
        // Passing true suppresses close on the returned connection, so callers who close it leave
        // the wrapped connection open until close() here runs.
        super(dataSource.getConnection(), true);
        // Calls the superclass directly so the original isolation is recorded before the override
        // changes it.
        final Connection connection = super.getConnection();
        this.originalIsolation = connection.getTransactionIsolation();
        getConnection();
    }
    
    @Override
    @NonNull
    public Connection getConnection() throws SQLException {
        final Connection theConnection = super.getConnection();
        
        if (this.originalIsolation != Connection.TRANSACTION_READ_COMMITTED) {
            theConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        
        return theConnection;
    }
    
    @Override
    public void close() throws SQLException {
        final Connection theConnection = super.getConnection();
        
        try {
            if (theConnection.getTransactionIsolation() != this.originalIsolation) {
                theConnection.setTransactionIsolation(this.originalIsolation);
            }
        } catch (SQLException e) {
            // ignored; the connection is destroyed below either way
        }

        super.destroy();
    }
}
