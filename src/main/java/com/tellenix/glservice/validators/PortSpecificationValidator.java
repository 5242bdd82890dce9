package com.tellenix.glservice.validators;

import com.tellenix.glservice.types.Port;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for checking the specification of a port number.
 */
public class PortSpecificationValidator implements ConstraintValidator<PortSpecification, String> {
    private boolean permitZero;

    @Override
    public void initialize(PortSpecification ps) {
        // Taken from the annotation and passed to Port to decide whether port zero is
        // accepted.
        permitZero = ps.permitZero();
    }

    @Override
    public boolean isValid(String port, ConstraintValidatorContext constraintValidatorContext) {
        if (port == null) {
            // Null passes.
            return true;
        }

        return Port.isValidSpec(port, permitZero);
    }
}
