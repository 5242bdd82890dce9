package com.tellenix.glservice.types;

/**
 * How a matcher compares a value with its expression.
 */
public enum MatchKind {

    /** The whole value must match. */
    MATCH_EQUALS,

    /** A part of the value must match. */
    MATCH_CONTAINS
}
