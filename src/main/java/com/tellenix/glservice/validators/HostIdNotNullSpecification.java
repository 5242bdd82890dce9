package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for a host id that must be given, with a type and a non-empty value.
 */
@Documented
@Constraint(validatedBy = HostIDNotNullValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HostIdNotNullSpecification {
    // Message key for Bean Validation to resolve from the message bundle.
    String message() default "{com.tellenix.glservice.validators.HostIdNotNullSpecification.message}";

    Class<?>[] groups() default {};

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<? extends Payload>[] payload() default {};
}
