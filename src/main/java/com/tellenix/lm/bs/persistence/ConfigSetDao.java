package com.tellenix.lm.bs.persistence;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;

/**
 * Reads, saves and deletes configuration sets; the provider hands it out.
 */
public interface ConfigSetDao {

    /**
     * @return a new, unsaved set
     */
    ConfigSet newInstance();

    /**
     * @param uniqueId the set's database id
     * @return the set, or {@code null} if there is none with this id
     * @throws FlxException the database could not be read
     */
    ConfigSet getByUniqueId(Object uniqueId) throws FlxException;

    /**
     * @param name the set's name
     * @return the set, or {@code null} if there is none with this name
     * @throws FlxException the database could not be read
     */
    ConfigSet getByName(String name) throws FlxException;

    /**
     * @param set the set to save
     * @return the saved set, which the caller keeps using
     * @throws FlxException the set could not be saved
     */
    ConfigSet persist(ConfigSet set) throws FlxException;

    /**
     * @param set the set to delete
     * @throws FlxException the set could not be deleted
     */
    void delete(ConfigSet set) throws FlxException;

    /**
     * @return the persistence context the DAO works in, or {@code null} where there is none
     */
    Object getContext();
}
