package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * Keeps the server's active hostid in persistent storage.
 */
public interface ActiveHostIdDao {

    /**
     * @return the stored active hostid, or empty if none is stored
     */
    Optional<HostId> findActiveHostId();

    /**
     * Stores the given hostid as the active one, in place of any stored before.
     *
     * @return true if the hostid was written
     */
    boolean saveHostId(String hostIdValue, HostIdType hostIdType);

    void setDataSource(DataSource dataSource);
}
