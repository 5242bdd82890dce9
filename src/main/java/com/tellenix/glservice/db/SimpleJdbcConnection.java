package com.tellenix.glservice.db;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.lm.ExceptionUtil;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Provide a simple, single-connection JDBC data source, wrapped by
 * a Spring JdbcTemplate. If the connection cannot be created, the
 * failure is logged and a shutdown is requested with the hint
 * {@code SHUTDOWN_DURING_CONTEXT_CREATION}.
 * @see JdbcTemplate
 * @see SingleConnectionDataSource
 * @see JdbcConnection
 */
public class SimpleJdbcConnection implements AutoCloseable {

    protected SingleConnectionDataSource dataSource = null;
    protected JdbcTemplate jdbcTemplate = null;
    private static int depth = 0;
    private static final FormatLogger log = FormatLogger
            .getLogger(SimpleJdbcConnection.class);
    private static final String[] messages;

    static {
        // Messages are stored encoded and decoded once when the class is loaded.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = '$';
        int key = 90;
        boolean lastBlock = false;
        int index = -1;
        while (encodedLength > 0) {
            index++;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += partLength;
            if (index < encodedLength) {
                partLength = encoded.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = ']';
            key = 116;
            lastBlock = true;
            index = -1;
        }
        messages = decoded;
    }

    /**
     * Create a new connection that is not read only.
     * @param url the URL to be used for the connection
     */
    public SimpleJdbcConnection(String url) {
        this(url, false);
    }
    
    /**
     * Constructs a {@code DataSource} for a database at the specified URL.
     * @param url the URL to the database
     * @param readOnly must be true, if the database is to be read only.
     * @see #SimpleJdbcConnection(java.lang.String)
     */
    public SimpleJdbcConnection(final String url, final boolean readOnly) {
        boolean usingContext = BuildFlags.isUsingContext();
        try {
            JdbcConnection jdbcConnection;
            try {
                final StringBuilder builder = new StringBuilder().append(url)
                        .append(messages[4]);
                String connURL = builder.toString();
                if (readOnly) {
                    connURL += messages[2];
                }
                jdbcConnection = ConnAccessor.create(
                        connURL,
                        new Properties());
                if (null == jdbcConnection) {
                    throw new RuntimeException(messages[0]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }
            dataSource = new SingleConnectionDataSource(jdbcConnection, true);
            jdbcTemplate = new JdbcTemplate(dataSource);
        } catch (Exception e) {
            try {
                // When the flag is not set, later reports are logged as well.
                boolean reported = false;
                if ((e instanceof SQLException)
                        && (((SQLException) e).getErrorCode() == 90049)) {
                    log.fatal(messages[3]);
                    reported = usingContext;
                }
                if (!reported && ExceptionUtil.hasCause(e, UnknownHostException.class)) {
                    log.fatal(messages[1]);
                    reported = usingContext;
                }
                if (!reported) {
                    log.fatal(ExceptionUtil.toString(e));
                }
            } catch (RuntimeException i) {
                throw wrapException(i);
            }
            try {
                if (null != dataSource) {
                    dataSource.destroy();
                }
            } catch (RuntimeException i) {
                throw wrapException(i);
            }
            ShutdownUtils.shutdown(
                    ShutdownUtils.ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        }

    }

    /**
     * Get a Spring Jdbc Template object, which can be used to run
     * queries.
     * @return the template for executing queries
     * @see JdbcTemplate
     */
    public JdbcTemplate jdbc() {
        return jdbcTemplate;
    }

    @Override
    public void close() {
        if (null != dataSource) {
            try {
                dataSource.destroy();
            } catch (RuntimeException e) {
                throw wrapException(e);
            }
        }
    }
    
    /**
     * Set the depth value.
     * @param depth the depth to be set
     */
    public static void setDepth(final int depth) {
        SimpleJdbcConnection.depth = depth;
    }
    
    /**
     * Get the currently set depth.
     * @return the current depth
     */
    public static int getDepth() {
        return depth;
    }
    
    /**
     * Choose the return code: 105 if the depth (see {@link #setDepth(int) setDepth})
     * is 0, otherwise 0.
     * @return a return code or 0
     */
    public static int getRestartCode() {
        return ((getDepth() == 0) ? 105 : 0);
    }

    private static <T extends Exception> T wrapException(T e) {
        return e;
    }
}
