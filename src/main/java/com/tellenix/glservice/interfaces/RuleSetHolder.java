package com.tellenix.glservice.interfaces;

/**
 * Holds a set of licensing rules.
 */
public interface RuleSetHolder {

    /**
     * @return the version of the rule set
     */
    String getVersion();
}
