package com.tellenix.glservice.interfaces;

import java.util.Map;

/**
 * Reports the state of the JGroups cluster that the server instances share.
 */
public interface JGroupsService {
    /**
     * @return the cluster status, keyed by property name
     */
    Map<String, Object> status();
}
