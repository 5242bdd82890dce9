/*
 * Declares a Bean Validation constraint for size strings that SizeSpecificationValidator checks
 * against the minimum given here.
 */
package com.tellenix.glservice.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint annotation for size specifications with a minimum size.
 */
@Documented
@Constraint(validatedBy = SizeSpecificationValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SizeSpecification {
    String message() default "{com.tellenix.glservice.validators.SizeSpecification.message}";

    Class<?>[] groups() default {};

    // Minimum accepted size, compared with what SizeParser returns; the default 0 accepts any size
    // that parses to zero or more.
    long value() default 0;

    Class<? extends Payload>[] payload() default {};
}
