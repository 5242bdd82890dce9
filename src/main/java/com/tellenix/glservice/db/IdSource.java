/*
 * Supplies a numeric id as a primitive long on each call.
 */
package com.tellenix.glservice.db;

public interface IdSource {
    long getId();
}
