/*
 * Collects insert rows for one table and turns them into Liquibase SQL statements. When the
 * database supports batch updates and the executor is not a logging one, rows go into batched
 * prepared statements of up to batchSize rows each; otherwise each row becomes its own
 * InsertStatement. Callers add rows with addStatement and then call generateSql, which returns
 * everything gathered and empties the helper. A static block registers the generator that renders
 * the batched statements.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.sqlgenerators.BatchedInsertExecutablePreparedStatementGenerator;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.change.ColumnConfig;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.BatchedInsertExecutablePreparedStatement;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

public class BatchInsertSqlHelper {

    private final Database database;
    private final String catalog;
    private final String schema;
    private final String table;
    private final boolean batchSupported;

    /**
     * Rows per batch, 100 by default; it is checked before each row is added, so a change also
     * applies to the batch already in progress.
     */
    private int batchSize;

    // Generated batches if batching is supported by database
    private BatchedInsertExecutablePreparedStatement currentBatch;
    private final List<BatchedInsertExecutablePreparedStatement> batches = new ArrayList<>();

    // Generated normal statements if batching is not supported by database or `commitSupported=false`
    private final List<SqlStatement> pendingStatements = new ArrayList<>();

    public BatchInsertSqlHelper(Database database, String catalog, String schema, String table) {
        this.batchSize = 100;

        var executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
        // A LoggingExecutor writes SQL out rather than running it, so in that case batched
        // prepared statements are not used and plain inserts are produced instead.
        boolean commitSupported = !(executorService.getExecutor(executorName, database) instanceof LoggingExecutor);

        this.batchSupported = databaseSupportsBatchUpdates(database) && commitSupported;
        this.database = database;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;

        // Starts the first batch up front so addStatement can always read currentBatch in batched
        // mode; in non-batch mode this does nothing.
        createNewBatchStatement();
    }

    public BatchInsertSqlHelper setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    private static boolean databaseSupportsBatchUpdates(Database database) {
        try {
            return database.supportsBatchUpdates();
        } catch (DatabaseException e) {
            // The checked DatabaseException is wrapped so the constructor need not declare it.
            throw new UnexpectedLiquibaseException(e);
        }
    }

    private void createNewBatchStatement() {
        if (batchSupported) {
            currentBatch = new BatchedInsertExecutablePreparedStatement(database, catalog, schema, table);
            batches.add(currentBatch);
        }
    }

    private SqlStatement createInsertStatement(List<ColumnConfig> cols) {
        var statement = new InsertStatement(catalog, schema, table);
        for (var c : cols) {
            statement = statement.addColumn(c);
        }
        return statement;
    }

    public void addStatement(List<ColumnConfig> cols) {
        if (batchSupported) {
            // A new batch opens once the current one holds batchSize rows; with batchSize 100, row
            // 101 starts the second batch.
            if (currentBatch.getBatchSize() >= batchSize) {
                createNewBatchStatement();
            }
            currentBatch.addStatementToBatch(cols);
        } else {
            pendingStatements.add(createInsertStatement(cols));
        }
    }

    /**
     * In batched mode the list already holds the constructor's first batch, so that branch returns
     * at least one statement even when no rows were added.
     */
    public SqlStatement[] generateSql() {
        try {
            if (batchSupported) {
                return (batches.isEmpty())
                        ? new SqlStatement[0]
                        : batches.toArray(new SqlStatement[0]);
            } else {
                return (pendingStatements.isEmpty())
                        ? new SqlStatement[0]
                        : pendingStatements.toArray(new SqlStatement[0]);
            }
        } finally {
            batches.clear();
            currentBatch = null;
            pendingStatements.clear();
        }
    }

    private static final String executorName;
    static {
        // decode the executor name: each char is XORed with 53 and a 7-element rolling key
        char[] obfuscate = "".toCharArray();
        for (int i = 0; i < obfuscate.length; i++) {
            switch (i % 7) {
                case 0: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 34)); break;
                case 1: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 72)); break;
                case 2: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 36)); break;
                case 3: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 64)); break;
                case 4: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 87)); break;
                case 5: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 126)); break;
                default: obfuscate[i] = (char) (obfuscate[i] ^ (53 ^ 10)); break;
            }
        }
        executorName = new String(obfuscate).intern();
    }

    // register the SqlGenerator implementation.  Be sure to do this after the executorName definition in this class
    static {
        // A static block runs once per class load, before any instance can hand out batched
        // statements that need this generator to be rendered.
        SqlGeneratorFactory.getInstance().register(new BatchedInsertExecutablePreparedStatementGenerator());
    }
}
