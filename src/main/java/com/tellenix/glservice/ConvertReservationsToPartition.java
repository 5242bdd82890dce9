package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.change.ColumnConfig;
import liquibase.change.custom.CustomSqlChange;
import liquibase.change.custom.CustomSqlRollback;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.BinaryDatabaseFunction;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

public class ConvertReservationsToPartition extends CustomSqlBase implements CustomSqlChange, CustomSqlRollback
{
    private static final String QUOTE = "";
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static
    {
        String[] decoded = new String[42];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000f';
        int offset = -1;
        outer:
        while (true)
        {
            int key = 37;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true)
                {
                    if (charCount <= pos)
                    {
                        String plain = new String(chars).intern();
                        switch (pass)
                        {
                            case 0:
                                decoded[index++] = plain;
                                if ((offset += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[index++] = plain;
                                if ((offset += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(offset);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u000b';
                                offset = -1;
                                break;
                        }
                        key = 22;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7)
                    {
                        case 0:
                            mask = 11;
                            break;
                        case 1:
                            mask = 108;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 109;
                            break;
                        case 4:
                            mask = 113;
                            break;
                        case 5:
                            mask = 75;
                            break;
                        default:
                            mask = 43;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    pos++;
                }
            }
        }
    }

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException
    {
        final boolean uncounted = SliceCountAllocator.CountAllocations.isUncounted();
        final Connection con = ((JdbcConnection)database.getConnection()).getWrappedConnection();
        final Map<Long, Map<Long, HostId>> result = new HashMap<>();
        try (final Statement stmt = con.createStatement())
        {
            try (final ResultSet rst = createResultSet(stmt, STRINGS[14]))
            {
                con.setAutoCommit(false);
                int count = 0;
                while (rst.next())
                {
                    Long id = rst.getLong(STRINGS[26]);
                    Long orderId = rst.getLong(STRINGS[7]);
                    String hostId = rst.getString(STRINGS[40]);
                    SharedConstants.HostIdType hostIdType = SharedConstants.HostIdType.findId(rst.getLong(STRINGS[41]));
                    HostId hi = HostId.newInstance(hostIdType, hostId);
                    result.computeIfAbsent(orderId, k -> new HashMap<>()).put(id, hi);
                    count++;
                    if (uncounted)
                    {
                        break;
                    }
                }
                log.info(STRINGS[38] + count + STRINGS[6]);
            }
        }
        catch (Exception e)
        {
            throw new CustomChangeException(STRINGS[23] + e.getMessage());
        }
        BatchInsertSqlHelper insertSqlHelper = new BatchInsertSqlHelper(database, null, null, STRINGS[15]);
        for (Long ctId : result.keySet())
        {
            StringBuilder sb = new StringBuilder(STRINGS[33]).append(STRINGS[1]);
            StringBuilder partitions = new StringBuilder();
            Set<Long> uniqueIds = result.get(ctId).keySet();
            for (Long uniqId : uniqueIds)
            {
                createPartitions(uniqId, result.get(ctId).get(uniqId), sb, partitions, con);
                if (uncounted)
                {
                    break;
                }
            }
            sb.append(STRINGS[3]);
            partitions.append(STRINGS[8]);
            sb.append(partitions);
            byte[] bytes;
            try
            {
                bytes = ScriptCompressor.compress(sb.toString());
            }
            catch (IOException e)
            {
                throw new CustomChangeException(STRINGS[30] + e.getMessage());
            }
            List<ColumnConfig> columnConfigs = new ArrayList<>();
            columnConfigs.add(ColumnConfig.fromName(STRINGS[10]).setValueNumeric(new Date().getTime()));
            columnConfigs.add(ColumnConfig.fromName(STRINGS[37]).setValueNumeric(1L));
            columnConfigs.add(ColumnConfig.fromName(STRINGS[16]).setValueNumeric(ctId));
            columnConfigs.add(ColumnConfig.fromName(STRINGS[36]).setValue(STRINGS[28]));
            columnConfigs.add(ColumnConfig.fromName(STRINGS[25]).setValueComputed(new BinaryDatabaseFunction(bytes)));
            insertSqlHelper.addStatement(columnConfigs);
            if (uncounted)
            {
                break;
            }
        }
        return insertSqlHelper.generateSql();
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database) throws RollbackImpossibleException
    {
        List<SqlStatement> unsafeStatements = new ArrayList<>();
        Connection con = ((JdbcConnection) database.getConnection()).getWrappedConnection();
        try
        {
            con.setAutoCommit(false);
            unsafeStatements.add(new RawSqlStatement(STRINGS[39]));
        }
        catch (Exception e)
        {
            throw new RollbackImpossibleException(STRINGS[31] + e.getMessage());
        }
        SqlStatement[] sqlStatements = new SqlStatement[unsafeStatements.size()];
        sqlStatements = unsafeStatements.toArray(sqlStatements);
        return sqlStatements;
    }

    @Override
    public String getConfirmationMessage()
    {
        return STRINGS[29];
    }

    @Override
    public void setUp()
    {
        //nothing to do.
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor)
    {
        //nothing to do.
    }

    @Override
    public ValidationErrors validate(Database database)
    {
        return new ValidationErrors();
    }

    private void createPartitions(Long aResLoId, HostId aHostId, StringBuilder aSb, StringBuilder aPartitions, Connection aConnection) throws CustomChangeException
    {
        final boolean uncounted = SliceCountAllocator.CountAllocations.isUncounted();
        aSb.append(STRINGS[34]);
        aSb.append(STRINGS[17]).append(aResLoId);
        aSb.append(STRINGS[2]);
        try (final Statement stmt = aConnection.createStatement())
        {
            try (final ResultSet rst = createResultSet(stmt, STRINGS[35] + aResLoId + STRINGS[22]))
            {
                while (rst.next())
                {
                    aSb.append(STRINGS[20]);
                    aSb.append(QUOTE).append(rst.getString(STRINGS[18])).append(QUOTE).append(" ").append(rst.getString(STRINGS[0])).append(" ").append(rst.getLong(STRINGS[11]));
                    aSb.append('\n');
                    if (uncounted)
                    {
                        break;
                    }
                }
                aSb.append(STRINGS[13]);
                aPartitions.append(STRINGS[12]);
                aPartitions.append(QUOTE);
                aPartitions.append(aHostId);
                aPartitions.append(QUOTE);
                aPartitions.append(STRINGS[9]);
                aPartitions.append(STRINGS[27]);
                aPartitions.append(QUOTE);
                aPartitions.append(STRINGS[5]).append(aResLoId);
                aPartitions.append(QUOTE);
                aPartitions.append('\n');
                aPartitions.append(STRINGS[4]);
                aPartitions.append(STRINGS[5]).append(aResLoId);
                aPartitions.append(STRINGS[19]);
                aPartitions.append(STRINGS[21]);
                aPartitions.append(STRINGS[8]);
            }
        }
        catch (Exception e)
        {
            throw new CustomChangeException(STRINGS[24] + e.getMessage());
        }
    }
}
