package com.tellenix.glservice.types;

/**
 * Client fields a client query can filter on. No code in this copy names a field, so there are
 * none: a query that names a field is refused as unknown.
 */
public enum FilterField {
}
