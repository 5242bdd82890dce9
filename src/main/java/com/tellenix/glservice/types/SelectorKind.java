package com.tellenix.glservice.types;

/**
 * The built-in ways of selecting licenses by their feature selectors. The name of a kind, in
 * upper case, is the built-in name of a {@link CheckoutScript} that has no script of its own.
 */
public enum SelectorKind {

    /** A license is selected when all of the request's selectors match it. */
    MATCH_ALL_SELECTORS
}
