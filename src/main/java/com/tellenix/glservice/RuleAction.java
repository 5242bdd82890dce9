package com.tellenix.glservice;

/**
 * What a licensing rule does with a host that it matches.
 */
public enum RuleAction {

    /** The host is served the rule's partitions; no later rule is tried. */
    ALLOW,

    /** The host is served nothing; no later rule is tried. */
    DENY,

    /** The rule's partitions are added and the later rules are tried. */
    QUEUE
}
