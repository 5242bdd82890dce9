package com.tellenix.glservice.interfaces;

import com.tellenix.lm.binary.Dictionary;

import java.util.List;

/**
 * Getter/setter for server information.
 */

public interface ServerInfo {
    /** Return host name. */
    String getHostName();

    /** Return host type. */
    String getHostType();

    /** Return client ids. */
    List<Long> getClientIds();

    /** Return usage count. */
    long getCount();

    /** Set usage count. */
    void setCount(long count);

    /** Return the dictionary. */
    Dictionary getDictionary();

    /** Set the dictionary. */
    void setDictionary(Dictionary dictionary);

    /** Return value of 'enabled' flag. */
    boolean isEnabled();

    /** Set value of 'enabled' flag. */
    void setEnabled(boolean enabled);
}
