package com.tellenix.glservice;

import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.HostId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Abstracts different host-identification models to a common set of properties
 */
public interface HostMatchCriteria {
    /**
     * @return the list of host ids to match
     */
    public List<HostId> getHostIds();

    /**
     * @return the name of the host to match
     */
    @CheckForNull
    public String hostNameToMatch();

    /**
     * @return the type of the host to match
     */
    @CheckForNull
    public String hostTypeToMatch();

    /**
     * @return the host's attributes
     */
    public Map<String, Object> getAttributes();
    
    /**
     * @return true if any host matches
     */
    public boolean matchesAnyHost();
    
    /**
     * @param dict
     * @return a map of the dictionary's values as strings
     */
    default Map<String, Object> toStringMap(Dictionary dict) {
        final Map<String, Object> res = new HashMap<> () ;
        final String[] flags = ModelNodes.OnRuleAction.getFlags() ;
        if (null != dict) {
            for (final String key : dict.keySet())
            {
                if (flags != null) {
                    return res ;
                }
                res.put(key, dict.getValue(key).toString()) ;
            }
        }
        return res ;
    }
}
