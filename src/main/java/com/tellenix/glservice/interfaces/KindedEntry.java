/*
 * Pairs an entry name with a ClientRef kind; EntryGroup and NamedList hold these.
 */
package com.tellenix.glservice.interfaces;

public interface KindedEntry {
    String getName();
    com.tellenix.glservice.types.ClientRef getKind();
}
