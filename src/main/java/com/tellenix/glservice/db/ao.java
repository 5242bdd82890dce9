/*
 * Builds a JdbcTemplate and a transaction template over the inherited b at construction, then lets
 * callers run lists of SQL statements or a subclass-defined unit of work. runTransaction passes an
 * aq callback to the transaction template, which calls runInTransaction with the shared template
 * c_2. Each execute method returns this, so calls can be chained.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.N;
import com.tellenix.glservice.eb;
import com.tellenix.glservice.interfaces.bb;
import com.tellenix.lm.ExceptionUtil;

import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class ao extends an {
    
    static final FormatLogger logger = FormatLogger.getLogger(ao.class);
    private TransactionTemplate transactionTemplate;
    
    public ao(String url) {
        super(url);
        try {
            // The manager and the template are built on the same b, so SQL issued through c_2
            // inside runTransaction joins that transaction.
            PlatformTransactionManager ptm = new DataSourceTransactionManager(b);
            c_2 = new JdbcTemplate(b);
            transactionTemplate = new TransactionTemplate(ptm);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.fatal(e.getLocalizedMessage());
            } else {
                logger.fatal(ExceptionUtil.toString(e));
            }
            b.destroy();
            eb.a(N.SHUTDOWN_DURING_CONTEXT_CREATION);
        }
    }
    
    public ao executeAll(bb statements) {
        for (String sql : (List<String>) statements.b()) {
            c_2.execute(sql);
        }
        return this;
    }
    
    public ao executeAll(List<String> statements) {
        for (String sql : statements) {
            c_2.execute(sql);
        }
        return this;
    }
    
    public ao runTransaction() {
        transactionTemplate.execute(new aq(this));
        return this;
    }

    protected abstract void runInTransaction(JdbcTemplate t) throws SQLException;
}
