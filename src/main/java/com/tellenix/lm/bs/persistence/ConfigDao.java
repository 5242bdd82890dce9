package com.tellenix.lm.bs.persistence;

/**
 * Data access for the stored configuration values ({@link com.tellenix.lm.bs.ConfigEntry}); the
 * provider hands it out. It declares no operations: nothing in the program reads or writes
 * entries through it.
 */
public interface ConfigDao {
}
