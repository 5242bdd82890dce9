/*
 * Intercepts calls on H2's JdbcDataSource. For any of its methods that returns a plain Connection,
 * it skips the real method and returns a connection that ConnAccessor builds from the data source
 * URL. Every other call proceeds unchanged.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.glservice.operations.ShutdownUtils.ShutdownHint;

import java.sql.Connection;
import java.util.Properties;

import lombok.extern.log4j.Log4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSource;

@Log4j
public class DataSourceInterceptor implements MethodInterceptor {

    private JdbcConnection getPooledConnection(MethodInvocation invocation) throws Exception {
        JdbcDataSource ds = (JdbcDataSource) invocation.getThis();
        if (ds == null) {
            return null;
        }

        // The properties are empty, so only the URL decides the connection; no user or password is
        // passed on.
        Properties props = new Properties();
        return ConnAccessor.create(ds.getUrl(), props);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (invocation.getMethod().getDeclaringClass().equals(JdbcDataSource.class)) {
            Class<?> returnType = invocation.getMethod().getReturnType();
            // an XAConnection can't be given a plain pooled connection, so it is left to the data source
            if (returnType.equals(Connection.class)) {
                JdbcConnection c = getPooledConnection(invocation);
                // A null connection triggers shutdown with the context-creation hint, but null is
                // still returned to this caller.
                if (c == null) {
                    ShutdownUtils.shutdown(ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
                }
                return c;
            }
        }
        return invocation.proceed();
    }
}
