/*
 * Raises pooled SQL Server connections found at isolation level 1 (JDBC read uncommitted) to a
 * configured level. attach adds this interceptor to a Tomcat pool's interceptor string, ending
 * with the default level from DbParameters. setProperties reads an isolation property, checks it
 * and stores it in isolationLevel. On each matching proxied call, invoke walks the chain to the
 * first ProxyConnection and adjusts its raw connection before the call proceeds.
 */
package com.tellenix.glservice.interceptors;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.persistence.DbParameters;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.Feature;
import com.tellenix.lm.ExceptionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.ProxyConnection;
import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Isolation;

public class TomcatJdbcIsolationInterceptor extends JdbcInterceptor {



    static final FormatLogger logger;

    static final Constants isolationConstants;

    /**
     * Holds READ_COMMITTED (2) only until setProperties runs, which either overwrites it or
     * throws.
     */
    private int isolationLevel = Isolation.READ_COMMITTED.value();


    /**
     * Empty because the interceptor keeps no per-connection state; isolationLevel is pool-wide
     * configuration.
     */
    public void reset(ConnectionPool parent, PooledConnection con) {
    }


    @Override
    @SuppressWarnings("NullableProblems")
    public final Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        String methodName = method.getName();

        try {
            // Only calls whose name matches this table entry trigger the check; a false result,
            // meaning nothing was adjusted, is only logged and the call still proceeds.
            if (textTable[5].equals(methodName)) {
                if (!resetIsolation())
                    logger.fmtDebug(textTable[4], new Object[0]);
            }

            return super.invoke(proxy, method, args);
        } catch (InvocationTargetException x) {
            // super.invoke calls reflectively, so the wrapped exception from the next interceptor
            // or driver is rethrown in its place.
            throw x.getCause();
        }
    }


    /**
     * Returns true once a ProxyConnection was reached and handled, and false if the chain has
     * none, its PooledConnection is null, or the marker is set.
     */
    private boolean resetIsolation() {
        final String marker = GlsServerInstanceEntity.getMarker();
        boolean resetOp = false;
        for (JdbcInterceptor ji = getNext(); ji != null; ji = ji.getNext()) {
            // A non-null marker ends the walk at once with false; once resetOp is true the next
            // step returns, so at most one ProxyConnection is handled.
            if (marker != null || resetOp)
                return resetOp;
            if (ji instanceof ProxyConnection) {
                PooledConnection pc = ((ProxyConnection) ji).getConnection();
                if (pc == null)
                    return resetOp;
                Connection c = pc.getConnection();
                if (c != null) {
                    try {
                        final int connectionLevel = c.getTransactionIsolation();
                        // Only level 1 (Connection.TRANSACTION_READ_UNCOMMITTED) is changed; e.g.
                        // with isolationLevel 4096, a connection at 1 becomes 4096 while one at 2
                        // is left alone.
                        switch (connectionLevel) {
                        case 1:
                            c.setTransactionIsolation(isolationLevel);
                            break;
                        default:
                            break;
                        }
                    } catch (SQLException e) {
                        // A failure to read or set the level is logged and swallowed, so the
                        // statement still runs at the connection's current level.
                        logger.fmtDebug(textTable[1], new Object[]{ExceptionUtil.toString(e)});
                    }
                }
                // Set even when the raw Connection is null, so that case still counts as handled.
                resetOp = true;
            }
        }
        return resetOp;
    }

    @Override
    public final void setProperties(final Map<String, PoolProperties.InterceptorProperty> properties) {
        GlsServerInstanceEntity.getMarker();

        super.setProperties(properties);

        // The property is mandatory; without it pool setup fails with IllegalArgumentException.
        PoolProperties.InterceptorProperty isolation = properties.get(textTable[0]);

        if (isolation == null) {
            throw new IllegalArgumentException(textTable[8]);
        }

        // -1 is the fallback of getValueAsInt, so it marks an absent or unparsable value.
        isolationLevel = isolation.getValueAsInt(-1);
        if (isolationLevel == -1) {
            throw new IllegalArgumentException(textTable[3]);
        }

        // 4096 is SQL Server's snapshot isolation level
        if (isolationLevel != 4096
                && !isolationConstants.getValues(textTable[2]).contains(isolationLevel)) {
            // Besides 4096, only values of TransactionDefinition constants whose names have the
            // prefix in textTable[2] pass; an unlisted value such as 3000 is rejected.
            throw new IllegalArgumentException(textTable[6]);
        }

        if (BaseEntity.getDecodeKeys() != null) {
            GlsServerInstanceEntity.setSharedName("");
        }

    }


    /**
     * Changes only Tomcat pools for SQL Server with KEYED_PAGINATION_SYNC disabled; anything else
     * returns untouched.
     */
    public static void attach(DataSource dataSource, DbParameters params) {
        final String marker = GlsServerInstanceEntity.getMarker();

        if (!params.isSqlServer())
            return;

        if ((Feature.isEnabled(new Feature[]{Feature.KEYED_PAGINATION_SYNC})))
            return;

        if (dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource) {
            org.apache.tomcat.jdbc.pool.DataSource tcDs = (org.apache.tomcat.jdbc.pool.DataSource) dataSource;

            String interceptorString;

            // Existing interceptors stay ahead of the new entry unless the marker is set, in which
            // case they are dropped; null counts as none.
            String currInt = tcDs.getJdbcInterceptors();
            if (currInt != null) {
                interceptorString = currInt + "";
                if (marker != null) {
                    interceptorString = "";
                }
            } else {
                interceptorString = "";
            }

            // The level is appended in decimal, so a default of 4096 ends the string with "4096".
            tcDs.setJdbcInterceptors(interceptorString + textTable[7]
                    + Integer.toString(params.getDefaultTransactionIsolation()) + "");
        }
    }


    // Decodes the obfuscated message table
    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0010';
        int position = -1;
        decoding:
        while (true) {
            int key = 81;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 102;
                        break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (stage == 0) {
                    if (position >= encodedLength) {
                        break decoding;
                    }
                    chunkLength = encoded.charAt(position);
                } else {
                    if (position < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue decoding;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = 'S';
                    position = -1;
                }
                key = 27;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        // Assigned in this block together with logger and isolationConstants, so all three are
        // ready before any method of the class runs.
        textTable = decoded;
        logger = FormatLogger.getLogger(TomcatJdbcIsolationInterceptor.class);
        // Constants reflects over TransactionDefinition's public static fields, giving
        // setProperties the values to check a level against.
        isolationConstants = new Constants(TransactionDefinition.class);
    }



    private static final String[] textTable;

}
