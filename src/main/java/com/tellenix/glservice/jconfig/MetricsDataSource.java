/*
 * Builds a Hikari pool whose checked-out connections are wrapped in dynamic proxies, and holds one
 * StatsD client shared by every instance. Class loading fills the string table first and then
 * creates the client from it. The package-private static getters expose the client and a pool's
 * MXBean to the rest of the package, and close runs a final statement before the pool shuts.
 */
package com.tellenix.glservice.jconfig;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A data source decorator that generates metrics and sends them to a StatsD backend.
 *
 * The backend can be overridden through an environment variable; the default port is 8125.
 */
public class MetricsDataSource extends HikariDataSource {
    private static final String[] strings = new String[5];

    static {
        // The second call starts at the index the first returns, so segments fill consecutive
        // slots and together must not exceed five.
        final int count = unpack("", 'A', 15, 0);
        unpack("", '\t', 106, count);
    }

    private static final Logger log = LoggerFactory.getLogger(MetricsDataSource.class);

    /**
     * This is declared after the static block and the logger, so createStatsClient sees a filled
     * table and a ready logger; moving it higher breaks class initialization.
     */
    private static final StatsDClient statsClient = createStatsClient();
    /**
     * This runs after the superclass constructor returns, so it captures the MXBean of the pool
     * built from the given configuration.
     */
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
        // Each pass decodes one segment, then reads the next char as the next segment's length;
        // for example, 'A' gives a first segment of 65 chars.
        while (true) {
            final char[] chars = packed.substring(offset, offset + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The index i restarts at 0 for each segment; for key 15 and i = 9 the char is
                // XORed with 15 ^ mask(2) = 15 ^ 122 = 117.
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
                return 109;
            case 1:
                return 43;
            case 2:
                return 122;
            case 3:
                return 106;
            case 4:
                return 13;
            case 5:
                return 85;
            default:
                return 81;
        }
    }

    private static StatsDClient createStatsClient() {
        final String env = System.getenv(strings[1]);
        if (env != null) {
            final Pattern pattern = Pattern.compile(strings[2]);
            final Matcher matcher = pattern.matcher(env);
            // matches() requires the whole value to fit the pattern; on a mismatch the value is
            // logged and null is returned, so getStatsClient can return null.
            if (matcher.matches()) {
                final String host = matcher.group(1);
                final String prefix = matcher.group(2);
                final int port = Integer.parseInt(matcher.group(3));
                return new NonBlockingStatsDClient(host, prefix, port);
            } else {
                log.error(strings[0], env);
                return null;
            }
        } else {
            return new NonBlockingStatsDClient(strings[3], strings[4], 8125);
        }
    }

    public MetricsDataSource(final HikariConfig configuration) {
        super(configuration);
    }

    @Override
    public void close() {
        // The statement runs on a connection from this pool before super.close shuts it; any
        // RuntimeException is swallowed so the pool still closes.
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(this);
        try {
            jdbcTemplate.execute(DataSourceSupport.closingStatement());
        } catch (final RuntimeException ignore) {
        }
        super.close();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each checkout yields a new proxy implementing only Connection, so casting the result to
        // a driver or Hikari class fails.
        return wrapConnection(super.getConnection());
    }

    private Connection wrapConnection(final Connection connection) {
        return (Connection) Proxy.newProxyInstance(
            Connection.class.getClassLoader(),
            new Class[] {Connection.class},
            new MetricsInvocationHandler(this, connection));
    }

    static StatsDClient getStatsClient() {
        return statsClient;
    }

    static HikariPoolMXBean getPoolMXBean(final MetricsDataSource x) {
        return x.mxBean;
    }
}
