package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for a map used as a dictionary: non-blank keys, values that are strings or
 * integers, or also lists of them when {@link #deepDictionary()} is set.
 */
@Documented
@Constraint(validatedBy = DictionarySpecificationValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DictionarySpecification {
    // Message key for Bean Validation to resolve from the message bundle.
    String message() default "{com.tellenix.glservice.validators.DictionarySpecification.message}";

    Class<?>[] groups() default {};

    // When true, a value may also be a list of strings or integers.
    boolean deepDictionary() default false;

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<? extends Payload>[] payload() default {};
}
