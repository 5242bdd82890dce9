package com.tellenix.lm.bs.persistence;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigMeta;

/**
 * Reads, saves and deletes the configuration's metadata record; the provider hands it out.
 */
public interface ConfigMetaDao {

    /**
     * @return a new, unsaved record
     */
    ConfigMeta newInstance();

    /**
     * @param uniqueId the record's database id
     * @return the record, or {@code null} if there is none with this id
     * @throws FlxException the database could not be read
     */
    ConfigMeta getByUniqueId(Object uniqueId) throws FlxException;

    /**
     * @return the one metadata record, or {@code null} if there is none yet
     * @throws FlxException the database could not be read
     */
    ConfigMeta get() throws FlxException;

    /**
     * @param meta the record to save
     * @return the saved record, which the caller keeps using
     * @throws FlxException the record could not be saved
     */
    ConfigMeta persist(ConfigMeta meta) throws FlxException;

    /**
     * @param meta the record to delete
     * @throws FlxException the record could not be deleted
     */
    void delete(ConfigMeta meta) throws FlxException;

    /**
     * @return the persistence context the DAO works in, or {@code null} where there is none
     */
    Object getContext();
}
