package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for a time interval written as text, as
 * {@link com.tellenix.glservice.types.DurationParser} reads it.
 */
@Documented
@Constraint(validatedBy = IntervalSpecificationValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IntervalSpecification {
    // Message key for Bean Validation to resolve from the message bundle.
    String message() default "{com.tellenix.glservice.validators.IntervalSpecification.message}";

    Class<?>[] groups() default {};

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<? extends Payload>[] payload() default {};
}
