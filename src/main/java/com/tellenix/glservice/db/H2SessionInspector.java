/*
 * Lists the database's in-doubt transactions and its current sessions, each as row objects.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.persistence.H2_InDoubt;
import com.tellenix.glservice.interfaces.persistence.H2_Sessions;

import java.util.List;

public interface H2SessionInspector {
    List<H2_InDoubt> getInDoubtTransactions();

    List<H2_Sessions> getSessions();
}
