/*
 * Builds a Hikari pool that, on each checkout, compares free connections with a fixed threshold
 * and logs a warning with the pool counts before handing out the connection; close runs a final
 * statement first.
 */
package com.tellenix.glservice.jconfig;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A data source decorator that logs a warning when the number of free connections in the pool falls to or below a fixed threshold.
 */
public class PoolWarningDataSource extends HikariDataSource {
    private static final Logger log = LoggerFactory.getLogger(PoolWarningDataSource.class);

    private final HikariPoolMXBean mxBean = super.getHikariPoolMXBean();
    private static final int lowWaterMark = 3;
    /**
     * This is decoded once at class load and passed to log.warn with the thread name and the
     * total, active, idle and waiting counts, in that order.
     */
    private static final String warnMessage = decode("", 37);

    /**
     * Decodes the packed text with the given key.
     */
    private static String decode(final String packed, final int key) {
        final char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The whole text is a single segment with no length prefixes, and each char is XORed
            // with key ^ mask(i % 7).
            chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
        }
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position) {
            case 0:
                return 49;
            case 1:
                return 27;
            case 2:
                return 4;
            case 3:
                return 77;
            case 4:
                return 50;
            case 5:
                return 103;
            default:
                return 27;
        }
    }

    public PoolWarningDataSource(final HikariConfig configuration) {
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

    @Override
    public Connection getConnection() throws SQLException {
        // Free means total minus active; for example, total 10 and active 8 give 2, which is at
        // most 3 and warns. The counts are read before super.getConnection, so they exclude this
        // checkout.
        if (mxBean.getTotalConnections() - mxBean.getActiveConnections() <= lowWaterMark) {
            log.warn(warnMessage, Thread.currentThread().getName(), mxBean.getTotalConnections(), mxBean.getActiveConnections(), mxBean.getIdleConnections(), mxBean.getThreadsAwaitingConnection());
        }

        return super.getConnection();
    }
}
