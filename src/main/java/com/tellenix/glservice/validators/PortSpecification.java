package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for a listening address written as text, as
 * {@link com.tellenix.glservice.types.Port} reads it.
 */
@Documented
@Constraint(validatedBy = PortSpecificationValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PortSpecification {
    // Message key for Bean Validation to resolve from the message bundle.
    String message() default "{com.tellenix.glservice.validators.PortSpecification.message}";

    Class<?>[] groups() default {};

    // Whether port 0 is accepted.
    boolean permitZero() default false;

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<? extends Payload>[] payload() default {};
}
