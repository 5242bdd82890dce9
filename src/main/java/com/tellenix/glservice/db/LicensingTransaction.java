package com.tellenix.glservice.db;

import com.tellenix.glservice.exceptions.OptimisticLockRetryException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Propagation;

/**
 * Marks a method to run within a licensing transaction.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LicensingTransaction {
    /**
     * @return number of times to retry the transaction
     */
    int retries() default 25; //NOPMD

    Propagation propagation() default Propagation.REQUIRED;

    int isolation() default -1; //NOPMD

    int timeout() default -1; //NOPMD

    boolean readOnly() default false;

    int priority() default 1;

    Class<?> exception() default OptimisticLockRetryException.class; //NOSONAR

    Class<?>[] readOnlyEntities() default {};
}
