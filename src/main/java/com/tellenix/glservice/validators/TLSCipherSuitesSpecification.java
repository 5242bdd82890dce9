package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for the name of a TLS cipher suite, one of
 * {@link com.tellenix.glservice.types.CipherSuite} in any letter case.
 */
@Documented
@Constraint(validatedBy = TLSCipherSuitesValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TLSCipherSuitesSpecification {
    // Message key for Bean Validation to resolve from the message bundle.
    String message() default "{com.tellenix.glservice.validators.TLSCipherSuitesSpecification.message}";

    Class<?>[] groups() default {};

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<? extends Payload>[] payload() default {};
}
