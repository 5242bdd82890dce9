package com.tellenix.glservice.validators;

import com.tellenix.glservice.types.DurationParser;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for a string being used as a specification of a time interval.
 */
public class IntervalSpecificationValidator implements ConstraintValidator<IntervalSpecification, String> {
    @Override
    public void initialize(IntervalSpecification constraintAnnotation) {
    }

    @Override
    public boolean isValid(String interval, ConstraintValidatorContext constraintValidatorContext) {
        // Delegates entirely to DurationParser, so this constraint accepts exactly what the parser
        // accepts.
        return DurationParser.isValid(interval);
    }
}
