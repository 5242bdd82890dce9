package com.tellenix.glservice.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose processing goes through a named bulkhead.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface WithInstanceBulkhead {
    /**
     * @return name of the bulkhead
     */
    String name() default "bulkhead.caprequest";
}
