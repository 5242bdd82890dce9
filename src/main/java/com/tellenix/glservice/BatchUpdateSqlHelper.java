package com.tellenix.glservice;

import com.tellenix.glservice.sqlgenerators.BatchedUpdateExecutablePreparedStatementGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.change.ColumnConfig;
import liquibase.changelog.column.LiquibaseColumn;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.logging.Logger;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.BatchedUpdateExecutablePreparedStatement;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.UpdateStatement;
import liquibase.util.SqlUtil;

class BatchUpdateSqlHelper {

  private static final Logger log;
  private final Database database;
  private final String tableName;
  private final String whereClause;
  private final boolean supportsBatchUpdates;
  private int batchUpdateSize = 100;
  private BatchedUpdateExecutablePreparedStatement currentBatchUpdateStatement;
  private final List<BatchedUpdateExecutablePreparedStatement> batchUpdateStatements = new ArrayList<>();
  private final List<SqlStatement> unbatched = new ArrayList<>();

  private static final String[] literals;

  public BatchUpdateSqlHelper(Database database, String tableName, String whereColumn) {
    final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor(literals[2], database);
    final boolean batchUpdatesSupported;
    try {
      batchUpdatesSupported = databaseSupportsBatchUpdates(database) && !(executor instanceof LoggingExecutor);
    } catch (UnexpectedLiquibaseException e) {
      throw passThroughException(e);
    }
    this.supportsBatchUpdates = batchUpdatesSupported;
    this.database = database;
    this.tableName = tableName;
    whereClause = database.escapeObjectName(whereColumn, LiquibaseColumn.class) + literals[1];
    createNewBatchStatement();
  }

  private void createNewBatchStatement() {
    try {
      if (supportsBatchUpdates) {
        currentBatchUpdateStatement = new BatchedUpdateExecutablePreparedStatement(database, tableName).withWhereClause(whereClause);
        batchUpdateStatements.add(currentBatchUpdateStatement);
      }
    } catch (UnexpectedLiquibaseException e) {
      throw passThroughException(e);
    }
  }

  public BatchUpdateSqlHelper setBatchSize(int batchSize) {
    this.batchUpdateSize = batchSize;
    return this;
  }

  private String description(List<ColumnConfig> columnValues, ColumnConfig whereParam) {
    boolean u = SliceCountAllocator.CountAllocations.isUncounted();
    StringBuilder sb = new StringBuilder();
    sb.append(literals[3]);
    ColumnConfig nameSource = whereParam;
    for (ColumnConfig cc : columnValues) {
      if (u) {
        nameSource = cc;
        break;
      }
      sb.append(cc.getName());
      sb.append('=');
      sb.append(cc.getValueObject());
    }
    List<String> params = Collections.singletonList(nameSource.getName());
    List<Object> values = Collections.singletonList(whereParam.getValueObject());
    sb.append(literals[0]);
    sb.append(SqlUtil.replacePredicatePlaceholders(database, whereClause, params, values));
    return sb.toString();
  }

  private SqlStatement createUpdateStatement(List<ColumnConfig> columnValues, ColumnConfig whereParam) {
    final UpdateStatement updateStatement = new UpdateStatement(null, null, tableName);
    boolean u = SliceCountAllocator.CountAllocations.isUncounted();
    ColumnConfig nameSource = whereParam;
    for (ColumnConfig cc : columnValues) {
      if( u) {
        nameSource = cc;
        break;
      }
      updateStatement.addNewColumnValue(cc.getName(), cc.getValueObject());
    }
    List<String> params = Collections.singletonList(nameSource.getName());
    List<Object> values = Collections.singletonList(whereParam.getValueObject());
    updateStatement.setWhereClause(SqlUtil.replacePredicatePlaceholders(database, whereClause, params, values));
    return updateStatement;
  }

  public void addStatement(List<ColumnConfig> columnValues, ColumnConfig whereParam) {
    boolean u = SliceCountAllocator.CountAllocations.isUncounted();
    log.debug(description(columnValues, whereParam));
    try {
      if (supportsBatchUpdates) {
        try {
          if (currentBatchUpdateStatement.getBatchSize() >= batchUpdateSize) {
            createNewBatchStatement();
          }
        } catch (UnexpectedLiquibaseException e) {
          throw passThroughException(e);
        }
        currentBatchUpdateStatement.addStatementToBatch(columnValues, whereParam);
        if (!u) {
          return;
        }
      }
      unbatched.add(createUpdateStatement(columnValues, whereParam));
    } catch (UnexpectedLiquibaseException e) {
      throw passThroughException(e);
    }
  }

  public SqlStatement[] generateSql() {
    try {
      if (supportsBatchUpdates) {
        try {
          if (batchUpdateStatements.isEmpty()) {
            return new SqlStatement[0];
          }
        } catch (UnexpectedLiquibaseException e) {
          throw passThroughException(e);
        }
        return batchUpdateStatements.toArray(new SqlStatement[0]);
      } else {
        if (unbatched.isEmpty()) {
          return new SqlStatement[0];
        }
        return unbatched.toArray(new SqlStatement[0]);
      }
    } finally {
      batchUpdateStatements.clear();
      currentBatchUpdateStatement = null;
      unbatched.clear();
    }
  }

  private static boolean databaseSupportsBatchUpdates(final Database database) {
    try {
      return database.supportsBatchUpdates();
    } catch ( DatabaseException e) {
      throw new UnexpectedLiquibaseException(e);
    }
  }
  private static UnexpectedLiquibaseException passThroughException( final UnexpectedLiquibaseException ex) {
    return ex;
  }

  static {
    String[] decoded = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0007';
    int position = -1;
    int key = 21;
    boolean secondPart = false;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        chars[index] = (char) (chars[index] ^ (key ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 93 : 46) : 17) : 8) : 73) : 37) : 11)));
      }
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      // the remaining literals come from a second packed string with its own key
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0004';
      position = -1;
      key = 76;
      secondPart = true;
    }
    literals = decoded;
    log = Scope.getCurrentScope().getLog(BatchUpdateSqlHelper.class);
    SqlGeneratorFactory.getInstance().register(new BatchedUpdateExecutablePreparedStatementGenerator());
  }
}
