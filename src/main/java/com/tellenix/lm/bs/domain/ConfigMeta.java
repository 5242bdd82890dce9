package com.tellenix.lm.bs.domain;

import com.tellenix.lm.binary.Timestamp;

/**
 * The configuration's single metadata record. Its modification time tells a server whether the
 * configuration it has cached is still the one in the database.
 */
public interface ConfigMeta {

    /**
     * @return the record's database id, or {@code null} before it is saved
     */
    Object getId();

    /**
     * @return when the configuration was last changed
     */
    Timestamp getModificationTime();
}
