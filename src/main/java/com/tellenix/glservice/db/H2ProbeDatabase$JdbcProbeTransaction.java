/*
 * Brings an H2 schema up to the expected revision inside a JDBC transaction. If the probed table
 * exists, it deletes metadata, counts the recorded change sets, replays the statements of each
 * SchemaRevision past that count, and runs the final statements. Liquibase is then applied,
 * followed by Tables.flush() and ProbeState.finish(). Flags decides whether known statement errors
 * are skipped and whether the upgrade stops after the first revision. Failed count checks and
 * Liquibase errors call ShutdownUtils.shutdown with the context-creation hint, while
 * DatabaseExceptions from the dump and upgrade steps propagate to the caller.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.LiquibaseActions;
import com.tellenix.glservice.SchemaUtils;
import com.tellenix.glservice.StatementScope;
import com.tellenix.glservice.exceptions.DatabaseAbortException;
import com.tellenix.glservice.exceptions.DatabaseException;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.liquibase.handlers.Tables;
import com.tellenix.glservice.main.CmdlineOptions;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.glservice.operations.ShutdownUtils$ShutdownHint;
import com.tellenix.glservice.types.DebugOption;
import com.tellenix.glservice.types.ServiceType;
import com.tellenix.lm.ExceptionUtil;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import liquibase.exception.LiquibaseException;

import org.springframework.jdbc.core.JdbcTemplate;

class H2ProbeDatabase$JdbcProbeTransaction 
        extends JdbcTransaction {
    /**
     * Holds the texts looked up by fixed index: log messages, a substring and a regex for
     * tolerated errors, and the name of the probed table.
     */
    private static final String[] messages;
    public H2ProbeDatabase$JdbcProbeTransaction(final String string) {
        super(string);
    }
    
    // statements failing with one of the known errors are skipped
    private void tolerantExecute(final List<String> list) {
        // The scope stays open across the whole list and is closed when the loop ends, returns or
        // rethrows.
        try (final StatementScope ql = new StatementScope()) {

            // Read once so every statement in the list sees the same setting; when it is false no
            // error is tolerated and only the first statement runs.
            final boolean hasCurlies = Flags.hasCurlies();

            // execute the strings from list
            for (final String book : list) {
                try {
                    jdbcTemplate.execute(book);
                } catch (RuntimeException runtimeException) {
                    final String cause = runtimeException.getMessage();
                    if (
                            (cause.contains(H2ProbeDatabase$JdbcProbeTransaction.messages[2])) &&
                            hasCurlies) {
                        continue;
                    }
                    // The regex must match the whole message; DOTALL lets it span line breaks and
                    // MULTILINE makes ^ and $ match at each line.
                    if (
                            Pattern.compile(
                                    H2ProbeDatabase$JdbcProbeTransaction.messages[4],
                                    Pattern.MULTILINE | Pattern.DOTALL).
                            matcher(
                                    cause).
                            matches() &&
                            hasCurlies) {
                        continue;
                    }
                    // Any other failure, or any failure while the flag is off, aborts the rest of
                    // the list and propagates out of dbactions.
                    throw runtimeException;
                }
                // Reached only after a statement succeeds; with the flag off the method returns
                // here, so a three-statement list runs just its first.
                if (! hasCurlies) {
                    return;
                }
            }
        }
    }
    @Override
    public void dbactions(
            final JdbcTemplate template) throws SQLException {
        // Read once and used both to stop the revision loop after one step and to decide whether
        // the trace after the probe block is logged.
        final boolean curlies = Flags.useCurlies();

        try {
            // These dumps show the state before any upgrade and need both debug logging and the
            // matching DebugOption.
            if (
                    logger.isDebugEnabled()) {
                if (
                        DebugOption.DUMP_H2_TABLES.isEnabled()) {
                        logger.debug(
                                H2ProbeDatabase$JdbcProbeTransaction.messages[9]);
                    SchemaUtils.dumpTables(
                            template);
                }
                if (
                        DebugOption.DUMP_LIQUIBASE_CHANGESETS.isEnabled()) {
                        logger.debug(
                                H2ProbeDatabase$JdbcProbeTransaction.messages[3]);
                    H2ProbeDatabase.dumpChangeLogEntries(
                            template);
                }
            }
        } catch (
                DatabaseException problem) {
            throw rethrown(
                    problem);
        }
        probe:
        {
            // The upgrade path runs only when this table already exists; otherwise control falls
            // through to the trace and then to Liquibase.
            if (
                    Tables.exists(
                            template,
                            new String[] {H2ProbeDatabase$JdbcProbeTransaction.messages[11]})) {
                logger.trace(
                        H2ProbeDatabase$JdbcProbeTransaction.messages[13]);
                configure(
                        ProbeSetup.get());
                H2ProbeDatabase.deleteMetaData(
                        template);
                final Integer count =
                        H2ProbeDatabase.countChangeSets(
                                template);
                // check if DB schema version is equal to installed
                // package schema version
                final SchemaRevision[] byLiquibase =
                        SchemaRevision.values();
                // The expected change-set count is one more than the number of SchemaRevision
                // constants, e.g. 23 constants give 24.
                final int delta =
                        byLiquibase.length + 1;
                try {
                    // 24 is the count this code expects; if the SchemaRevision constants change
                    // without updating it, an error is logged and shutdown is called.
                    if (
                            24 != delta) {
                            logger.error(
                                    MessageFormat.format(
                                            H2ProbeDatabase$JdbcProbeTransaction.messages[5],
                                            Integer.valueOf(24),
                                            Integer.valueOf(delta)));
                        ShutdownUtils.shutdown(
                                ShutdownUtils$ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
                    }
                    // The recorded count must lie in 1..delta; 0 would make the loop below read
                    // byLiquibase[-1], and above delta means more change sets are recorded than
                    // this code knows.
                    if (
                            count.intValue() < 1 ||
                            count.intValue() > delta) {
                            logger.error(
                                    MessageFormat.format(
                                            H2ProbeDatabase$JdbcProbeTransaction.messages[6],
                                            count, delta));
                        ShutdownUtils.shutdown(
                                ShutdownUtils$ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
                    }
                    upgrade:
                    {
                        // Comparing an Integer with an int unboxes it, so this is a numeric
                        // comparison.
                        if (count != delta) {
                            // Revisions past the recorded count are replayed in order: with count
                            // 21 and delta 24, i runs 22..24 and reads byLiquibase[20], [21] and
                            // [22], the last three constants, because the i - 2 offset maps count
                            // 1 to the first constant.
                            for (int i = count.intValue() + 1; i <= delta; i++) {
                                final SchemaRevision byRevision = 
                                        byLiquibase[i - 2];
                                    logger.info(
                                            (H2ProbeDatabase$JdbcProbeTransaction.messages[7]) + 
                                                    (byRevision.name()));
                                tolerantExecute(
                                        byRevision.statements());
                                // With curlies set, only the first pending revision runs, and
                                // break upgrade skips both recordSchemaUpgrade and the final
                                // statements.
                                if (
                                        curlies) {
                                    break upgrade;
                                }
                                if (
                                        !curlies) {
                                    continue;
                                }
                            }
                            // Recorded only after every pending revision has run.
                            H2ProbeDatabase.recordSchemaUpgrade(
                                    template);
                        }
                        // Runs even when the count already equals delta and no revision was
                        // replayed.
                        tolerantExecute(
                                FinalStatements.statements());
                    }
                } catch (DatabaseException exception) {
                    throw rethrown(
                            exception);
                }
                // With curlies off, a finished upgrade skips the trace below; with it on, or when
                // the table is missing, the trace is logged.
                if (
                        !curlies) {
                    break probe;
                }
            }
            logger.trace(
                    H2ProbeDatabase$JdbcProbeTransaction.messages[1]);
        }
        // liquibase to DB
        final CmdlineOptions options = 
                LocallyDeployedServiceConfigurationImpl.getCmdlineOptions();
        // The actions and the show-SQL flag come from the command-line options of the locally
        // deployed configuration.
        final LiquibaseActions actions =
                options.getLiquibaseActions();
        // Each failure kind ends in shutdown: a DatabaseException is logged at info with its full
        // text, a DatabaseAbortException is not logged, and SQL or Liquibase errors are logged at
        // error with the stack trace.
        try {
            SchemaUtils.applyLiquibase(
                    template,
                    actions,
                    ServiceType.LLS,
                    options.isShowSqlEnabled());
        } catch (DatabaseException exception) {
            logger.info(
                    (H2ProbeDatabase$JdbcProbeTransaction.messages[0]) +
                            (ExceptionUtil.toString(exception)));
            ShutdownUtils.shutdown(
                    ShutdownUtils$ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        } catch (DatabaseAbortException x) {
            ShutdownUtils.shutdown(
                    ShutdownUtils$ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        } catch (SQLException | LiquibaseException t) {
            logger.error(
                    H2ProbeDatabase$JdbcProbeTransaction.messages[12], 
                    t);
            ShutdownUtils.shutdown(
                    ShutdownUtils$ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION);
        }
        // flush schema updates
        try {
            Tables.flush();
            // Unlike the dumps at the start, these depend only on the DebugOption and not on
            // logger.isDebugEnabled().
            if (
                    DebugOption.DUMP_H2_TABLES.isEnabled()) {
                    logger.debug(
                            H2ProbeDatabase$JdbcProbeTransaction.messages[10]);
                SchemaUtils.dumpTables(
                        template);
            }
            if (
                    DebugOption.DUMP_LIQUIBASE_CHANGESETS.isEnabled()) {
                    logger.debug(
                            H2ProbeDatabase$JdbcProbeTransaction.messages[8]);
                H2ProbeDatabase.dumpChangeLogEntries(
                        template);
            }
        } catch (DatabaseException exception) {
            throw rethrown(
                    exception);
        }
        // Called last, after Liquibase and the flush; it is not reached when one of the
        // DatabaseExceptions above propagates.
        ProbeState.finish();
    }

    /**
     * Returns the same exception so call sites can write throw rethrown(...) and the compiler
     * treats the catch block as ending there.
     */
    private static RuntimeException rethrown(final RuntimeException exception) {
        return exception;
    }

    static {
        // Fills messages entry by entry: each entry is a run of chars from data, XORed position by
        // position with the current key and one of seven masks chosen by index % 7, and the char
        // after each run gives the next run's length.
        final String[] strings = 
                new String[14];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u001d';
        int offset = -1;
        outer:
        while (true) {
            int key = 66;
            offset++;
            String part = 
                    data.substring(
                            offset, 
                            offset + partLength);
            int phase = -1;
            while (true) {
                final int currentPhase = phase;
                final char[] chars =
                        part.toCharArray();
                final int charCount = chars.length;
                final int currentKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        final String decoded = new String(chars).intern();
                        switch (currentPhase) {
                        case 0:
                            strings[count++] = decoded;
                            if ((offset += partLength) < dataLength) {
                                partLength = data.charAt(offset);
                                break;
                            }
                            messages = strings;
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((offset += partLength) < dataLength) {
                                partLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            partLength = ' ';
                            offset = -1;
                            break;
                        }
                        // After the first pass (key 66) runs out of data, the block switches to
                        // key 117 and phase 0 for a second pass, and messages is assigned when
                        // that pass runs out.
                        key = 117;
                        offset++;
                        part = 
                                data.substring(
                                        offset, 
                                        offset + partLength);
                        phase = 0;
                        break;
                    }
                    final int mask;
                    switch (index % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 78;
                    }
                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }
}
