package com.tellenix.glservice;

/**
 * A node of a licensing model as its rule script is parsed: a rule set, a rule, a matcher clause,
 * a list of partitions or a count.
 */
public abstract class ConfigElement {
}
