/*
 * Adapts an ao to Spring's TransactionCallback, running its runInTransaction on its c_2 and
 * rethrowing SQLException unchecked so the transaction template rolls back.
 */
package com.tellenix.glservice.db;

import java.sql.SQLException;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

class aq implements TransactionCallback<Object> {
    final ao owner;

    aq(ao owner) {
        this.owner = owner;
    }

    public Object doInTransaction(TransactionStatus txn) {
        try {
            owner.runInTransaction(owner.c_2);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return null;
    }
}
