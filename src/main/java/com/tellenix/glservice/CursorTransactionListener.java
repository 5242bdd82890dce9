package com.tellenix.glservice;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.databaseaccess.DatasourceCall;
import org.eclipse.persistence.internal.queries.ContainerPolicy;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

public class CursorTransactionListener extends SessionEventAdapter {
    private final Set<Accessor> activeAccessors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Start transactions on any connections before the cursor query
     */
    @Override
    public void preExecuteCall(SessionEvent event) {
        super.preExecuteCall(event);
        final DatabaseQuery query = extractCursorQuery(event);

        if (query != null) {
            this.beginCursorTransaction(query, query.getSession());
        }
    }

    /**
     * Take a call count on each accessor of the cursor query and switch auto-commit
     * connections into a transaction, remembering which accessors were switched
     */
    private void beginCursorTransaction(final DatabaseQuery query, final AbstractSession session) {
        final Collection<Accessor> accessors = query.getAccessors();

        for (final Accessor accessor : accessors) {
            accessor.incrementCallCount(session);
            final Connection connection = accessor.getConnection();

            try {
                if (connection.getAutoCommit()) {
                    connection.setAutoCommit(false);
                    activeAccessors.add(accessor);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * After a cursor query has executed, give back the call count taken on each of its accessors
     */
    public void postExecuteCall(SessionEvent event) {
        super.preExecuteCall(event);
        final DatabaseQuery query = extractCursorQuery(event);

        if (query != null) {
            for (final Accessor accessor : query.getAccessors()) {
                accessor.decrementCallCount();
            }
        }
    }

    /**
     * Returns the event's query if it is a read-all query using a cursor policy, otherwise null
     */
    private DatabaseQuery extractCursorQuery(final SessionEvent event) {
        if (!(event.getCall() instanceof DatasourceCall)) {
            return null;
        }

        final DatasourceCall dsCall = (DatasourceCall) event.getCall();

        if (dsCall.getQuery() == null) {
            return null;
        }

        DatabaseQuery query = dsCall.getQuery();

        if (!(query instanceof ReadAllQuery)) {
            return null;
        }

        final ContainerPolicy policy = ((ReadAllQuery) query).getContainerPolicy();

        if (!policy.isCursorPolicy()) {
            return null;
        }

        return query;
    }

    /**
     * When we release the connection, roll the active accessor transaction back
     */
    @Override
    public void preReleaseConnection(SessionEvent event) {
        super.preReleaseConnection(event);

        final Accessor accessor = (Accessor) event.getResult();

        if (activeAccessors.remove(accessor)) {
            final Connection connection = accessor.getConnection();

            try {
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                accessor.setIsValid(false);
            }
        }
    }
}
