package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.persistence.H2_InDoubt;
import com.tellenix.glservice.interfaces.persistence.H2_Sessions;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The in-doubt transactions and the sessions of the server's H2 database, read from its
 * INFORMATION_SCHEMA.
 */
public class InformationSchema implements H2SessionInspector {

    private final JdbcTemplate jdbcTemplate;

    public InformationSchema(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public List<H2_InDoubt> getInDoubtTransactions() {
        return jdbcTemplate.query("SELECT TRANSACTION_NAME, TRANSACTION_STATE FROM INFORMATION_SCHEMA.IN_DOUBT",
                (rs, row) -> new InDoubt(rs.getString(1), rs.getString(2)));
    }

    /**
     * A session's duration is counted in milliseconds from its start; a session that is blocked by
     * none has blocker id 0.
     */
    @Override
    public List<H2_Sessions> getSessions() {
        return jdbcTemplate.query("SELECT SESSION_ID, DATEDIFF('MILLISECOND', SESSION_START, CURRENT_TIMESTAMP),"
                + " EXECUTING_STATEMENT, CONTAINS_UNCOMMITTED, SESSION_STATE, BLOCKER_ID FROM INFORMATION_SCHEMA.SESSIONS",
                (rs, row) -> new Session(rs.getInt(1), rs.getLong(2), rs.getString(3),
                        rs.getObject(4, Boolean.class), rs.getString(5), rs.getInt(6)));
    }

    private static final class InDoubt implements H2_InDoubt {

        private final String transaction;
        private final String state;

        InDoubt(String transaction, String state) {
            this.transaction = transaction;
            this.state = state;
        }

        @Override
        public String getTransaction() {
            return transaction;
        }

        @Override
        public String getState() {
            return state;
        }
    }

    private static final class Session implements H2_Sessions {

        private final int id;
        private final long sessionDuration;
        private final String statement;
        private final Boolean containsUncommitted;
        private final String state;
        private final int blockerId;

        Session(int id, long sessionDuration, String statement, Boolean containsUncommitted, String state, int blockerId) {
            this.id = id;
            this.sessionDuration = sessionDuration;
            this.statement = statement;
            this.containsUncommitted = containsUncommitted;
            this.state = state;
            this.blockerId = blockerId;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public long getSessionDuration() {
            return sessionDuration;
        }

        @Override
        public String getStatement() {
            return statement;
        }

        @Override
        public Boolean getContainsUncommitted() {
            return containsUncommitted;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public int getBlockerId() {
            return blockerId;
        }
    }
}
