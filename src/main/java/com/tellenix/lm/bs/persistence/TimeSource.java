package com.tellenix.lm.bs.persistence;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;

/**
 * The database's clock, so that all servers sharing a database stamp changes with one time.
 */
public interface TimeSource {

    /**
     * @return the database's current time
     * @throws FlxException the database could not be asked
     */
    Timestamp getDatabaseTime() throws FlxException;

    /**
     * @return the persistence context the source works in, or {@code null} where there is none
     */
    Object getContext();
}
