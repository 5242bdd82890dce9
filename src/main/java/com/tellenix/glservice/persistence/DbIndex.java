/*
 * Marks a method with a table, an index name and its columns; SOURCE retention means the compiler
 * drops it, so only source-level tooling can read it.
 */
package com.tellenix.glservice.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.SOURCE)
@Target(value={ElementType.METHOD})
/**
 * Annotation to create indices
 */
public @interface DbIndex {
    public String table();
    public String index();
    public String[] columns();
}
