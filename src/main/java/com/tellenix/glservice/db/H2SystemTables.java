/*
 * Reads rows from the H2 system tables for in-doubt transactions, sessions and sequences, each
 * query returning a typed list.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.persistence.H2_InDoubt;
import com.tellenix.glservice.interfaces.persistence.H2_Sequence;
import com.tellenix.glservice.interfaces.persistence.H2_Sessions;

import java.util.List;

/**
 * Access to H2 database system tables
 *
 */
public interface H2SystemTables {
    List<H2_InDoubt> getInDoubtTransactions();

    List<H2_Sessions> getSessions();

    List<H2_Sequence> getSequences();
}
