package com.tellenix.glservice.jconfig;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A data source decorator that attempts to track connection pool status and trace the usage of connections.
 */
public class TracingDataSource extends HikariDataSource {

    private static final String[] strings = new String[6];

    static {
        final int count = unpack("", '4', 60, 0);
        unpack("", '\u0006', 79, count);
    }

    private static final Logger log = LoggerFactory.getLogger(TracingDataSource.class);

    private static final Map<Long, Deque<String>> traces = new ConcurrentHashMap<>();

    private final HikariPoolMXBean mxBean = super.getHikariPoolMXBean();

    /**
     * Decodes length-prefixed segments of the packed text into the string table, starting at the given index.
     */
    private static int unpack(final String packed, final char firstLength, final int key, int index) {
        if (packed.isEmpty()) {
            return index;
        }
        int offset = 0;
        int length = firstLength;
        while (true) {
            final char[] chars = packed.substring(offset, offset + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            strings[index++] = new String(chars).intern();
            offset += length;
            if (offset >= packed.length()) {
                return index;
            }
            length = packed.charAt(offset);
            offset++;
        }
    }

    private static int mask(final int position) {
        switch (position) {
            case 0:
                return 102;
            case 1:
                return 96;
            case 2:
                return 67;
            case 3:
                return 108;
            case 4:
                return 18;
            case 5:
                return 9;
            default:
                return 103;
        }
    }

    public TracingDataSource(final HikariConfig configuration) {
        super(configuration);
    }

    @Override
    public void close() {
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(this);
        try {
            jdbcTemplate.execute(DataSourceSupport.closingStatement());
        } catch (final RuntimeException ignore) {
        }
        super.close();
    }

    private static String captureStack() {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Ignore elements: getStackTrace and captureStack.
        final StackTraceElement[] clean = Arrays.copyOfRange(elements, 2, elements.length);
        return Arrays.toString(clean).replace("", "\n");
    }

    private static boolean isReentrant(final long threadId) {
        return traces.get(threadId).size() > 1 && isWorkerThread();
    }

    private static boolean isWorkerThread() {
        return Thread.currentThread().getName().startsWith(strings[5]);
    }

    /**
     * Return a wrapped connection with logging of connection checkout/checkin.
     */
    @Override
    public Connection getConnection() throws SQLException {
        final Connection connection = super.getConnection();
        final Connection wrapped = wrapConnection(connection);

        final long threadId = Thread.currentThread().getId();
        traces.putIfAbsent(threadId, new ArrayDeque<>());
        if (isWorkerThread()) {
            traces.get(threadId).push(captureStack());
            if (isReentrant(threadId)) {
                log.error(strings[0] + threadId + "" + Thread.currentThread().getName() + strings[2] + traces.get(threadId));
            }
        } else {
            traces.get(threadId).push("");
        }
        log.debug(
            strings[1],
            describeConnection(wrapped, connection),
            Thread.currentThread().getId(),
            traces.get(threadId).size(),
            mxBean.getActiveConnections(),
            mxBean.getIdleConnections(),
            mxBean.getThreadsAwaitingConnection()
        );
        return wrapped;
    }

    private Connection wrapConnection(final Connection connection) {
        return (Connection) Proxy.newProxyInstance(
            Connection.class.getClassLoader(), new Class[] {Connection.class},
            new ConnectionInvocationHandler(this, connection));
    }

    public static String describeConnection(final Object proxy, final Connection original) {
        return strings[4] + System.identityHashCode(proxy) +
            strings[3] + System.identityHashCode(original);
    }

    static Logger getLogger() {
        return log;
    }

    static Map getTraces() {
        return traces;
    }

    static HikariPoolMXBean getPoolMXBean(final TracingDataSource x) {
        return x.mxBean;
    }
}
