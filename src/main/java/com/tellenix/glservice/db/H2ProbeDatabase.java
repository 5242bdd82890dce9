package com.tellenix.glservice.db;

import com.tellenix.glservice.liquibase.handlers.Tables;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.interfaces.configuration.PragmaSettings;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.glservice.operations.ShutdownUtils.ShutdownHint;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * Database access class for the H2 database
 * and JDBC transactions
 * 
 */
public class H2ProbeDatabase {

    /**
     * String table filled once by the static initializer below. The methods take their SQL text,
     * names and fixed log messages from it by index, so reordering its entries changes what each
     * method runs.
     */
    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        // Holds 19 entries, and the methods below refer to indexes 0 through 18.
        final String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int length = data.length();
        // Length of the first segment. The data is read as segments, and the character after each
        // segment gives the length of the next one; the pos++ at the top of the loop steps over
        // that length character.
        int segmentLength = '_';
        int pos = -1;
        int key = 118;
        boolean lastBlock = false;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                // Each character is XORed with key ^ mask, where mask cycles through seven values
                // by position. For example, position 9 gives 9 % 7 = 2, so mask is 70, and with
                // key 118 the applied value is 118 ^ 70 = 48.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < length) {
                segmentLength = data.charAt(pos);
            } else if (!lastBlock) {
                data = "";
                length = data.length();
                segmentLength = 'y';
                pos = -1;
                key = 124;
                lastBlock = true;
            } else {
                break;
            }
        }
        strings = decoded;
    }

    private static final FormatLogger logger = FormatLogger.getLogger(H2ProbeDatabase.class);

    /**
     * initSchemaTable executes these statements in array order.
     */
    private static final String[] prepareStatements = {strings[0]};

    /**
     * Key value bound as the row parameter in the schema version query and updates.
     */
    private static final Integer BASE_SCHEMA_VERSION = 1;

    private static final int LICENSE_DATABASE_SCHEMA_REV = 24;

    private static void initSchemaTable(final JdbcTemplate jdbc) {
        for (String stmt : prepareStatements) {
            jdbc.execute(stmt);
        }
    }

    private static void initSchemaInfo(final JdbcTemplate jdbc) throws SQLException {
        // Binds the base version and the current revision, both typed as SQL INTEGER.
        jdbc.update(strings[10], new Object[]{BASE_SCHEMA_VERSION, LICENSE_DATABASE_SCHEMA_REV},
                new int[]{java.sql.Types.INTEGER, java.sql.Types.INTEGER});
    }

    private static void analyze(final String h2ConnectStr) throws SQLException {
        // Runs in its own transaction, which is closed before the method returns.
        try (final JdbcProbeTransaction t = new JdbcProbeTransaction(h2ConnectStr)) {
            t.analyzeDatabase(Collections.singletonList(strings[12]));
        }
    }

    private static void performProbe(final String h2ConnectStr, final PragmaSettings ps) throws SQLException {
        try (final JdbcProbeTransaction t = new JdbcProbeTransaction(h2ConnectStr)) {
            t.applyPragmas(ps).probe();
        }
    }

    private static Integer querySchemaVersion(final JdbcTemplate jdbc) throws SQLException {
        final SingleColumnRowMapper<Integer> rowMapper = new SingleColumnRowMapper<>();
        // Returns the stored version only when exactly one row matches the base key. For zero or
        // several rows it writes the schema info and reports the current revision 24, so the
        // caller sees the revision that was just written.
        final List<Integer> ret=jdbc.query(strings[2], new Object[]{BASE_SCHEMA_VERSION},
                new int[]{java.sql.Types.INTEGER}, rowMapper);
        if(ret.size()==1) {
            return ret.get(0);
        } else {
            initSchemaInfo(jdbc);
            return LICENSE_DATABASE_SCHEMA_REV;
        }
    }

    private static void setSchemaVersion(final JdbcTemplate jdbc) {
        // Writes revision 24 into the row keyed by the base version, binding the revision first
        // and the key second.
        jdbc.update(strings[3], new Object[]{Integer.valueOf(LICENSE_DATABASE_SCHEMA_REV), BASE_SCHEMA_VERSION});
    }

    /**
     * Verify database connection and triggers optional performance analyze.
     * The optional analyze runs in its own transaction after the probe.
     * @param url Connect string to database
     * @param customPragmas DB PRAGMA settings
     * @param withAnalyze TRUE triggers optional performance analyze
     */
    public static synchronized void checkDatabase(final String url, final PragmaSettings customPragmas, final boolean withAnalyze) {
        // The analysis runs only after a successful probe. An exception from either step is logged
        // and shuts the application down, and synchronization keeps concurrent callers from
        // overlapping.
        try {
            performProbe(url, customPragmas);
            if (withAnalyze) {
                analyze(url);
            }
        } catch (Exception ex) {
            logger.debug(strings[14], ex);
            logger.fatal(ExceptionUtil.toString(ex));
            ShutdownUtils.shutdown(ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        }
    }

    /**
     * Check if a sync is needed.
     * @param url Connection string
     * @return True if the check query returns at least one row.
     */
    public static boolean syncNeeded(final String url) {
        // Stays false when the table check fails or the query throws.
        boolean ret = false;
        try (final SimpleJdbcConnection con = new SimpleJdbcConnection(url)) {
            final JdbcTemplate jdbc = con.jdbc();
            // The query runs only when this table exists; otherwise no sync is reported.
            if (Tables.exists(jdbc, strings[11], strings[1])) {
                final SingleColumnRowMapper<Integer> rowMapper = new SingleColumnRowMapper<Integer>();
                final List<Integer> rows = jdbc.query(strings[8], rowMapper);
                ret = !rows.isEmpty();
            }
        } catch (Exception ex) {
            logger.debug(strings[16], ex);
            logger.fatal(ExceptionUtil.toString(ex));
            ShutdownUtils.shutdown(ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        }
        return ret;
    }

    /**
     * Shutdown database.
     * @param url Connection string
     */
    public static void shutdownDatabaseImmediate(final String url) {
        try {
            // Opened with the extra constructor argument true, as in the host id read, unlike the
            // connection in syncNeeded.
            try (final SimpleJdbcConnection con = new SimpleJdbcConnection(url, true)) {
                final JdbcTemplate jdbc = con.jdbc();
                jdbc.execute(strings[18]);
            } // close connection 
        } catch (Exception ex) {
            // A failure here is only debug-logged, and no shutdown is triggered.
            logger.debug(strings[6], ex);
        }
    }

    /**
     * Read the server host id from local trusted storage.
     * @param url Connection string
     * @return Server host id
     */
    public static HostId getTrustedStorageHostId(final String url) {
        // Remains null when the table is missing, no rows come back, the first row is null or it
        // carries no host ids.
        HostId ret = null;
        try (final SimpleJdbcConnection con = new SimpleJdbcConnection(url, true)) {
            final JdbcTemplate jdbc = con.jdbc();
            if (Tables.exists(jdbc, strings[7])) {
                List<Feature> features = jdbc.query(strings[5], new FeatureRowMapper());
                if (!features.isEmpty()) {
                    // Only the first returned feature and its first host id are used.
                    Feature syncInfo = features.get(0);
                    if (syncInfo != null) {
                        HostId[] hostids = syncInfo.getServerHostIds();
                        if (hostids.length > 0) {
                            ret = hostids[0];
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug(strings[16], ex);
            // When ExceptionUtil finds an UnknownHostException cause, a fixed fatal message is
            // logged instead of the full exception text.
            if (ExceptionUtil.hasCause(ex, UnknownHostException.class)) {
                logger.fatal(strings[9]);
            } else {
                logger.debug(strings[16], ex);
                logger.fatal(ExceptionUtil.toString(ex));
            }
            // A shutdown is requested in both branches.
            ShutdownUtils.shutdown(ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        }
        return ret;
    }

    private static void dumpChangelog(final JdbcTemplate jdbc) throws SQLException {
        // Logs each changelog record at debug level, with separate messages for a missing table
        // and for an empty one.
        if (Tables.exists(jdbc, strings[13])) {
            final List<ChangeSetRecord> cl = jdbc.query(strings[17], new ChangeSetRowMapper());
            if (cl.isEmpty()) {
                logger.debug(strings[4]);
            } else {
                for (ChangeSetRecord rec : cl) {
                    logger.debug(rec.toString());
                }
            }
        } else {
            logger.debug(strings[15]);
        }
    }
}
