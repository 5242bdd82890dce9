package com.tellenix.glservice.validators;

import com.tellenix.lm.binary.HostId;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for checking whether a HostId object mandated not be null has a proper
 * configuration.
 */
public class HostIDNotNullValidator implements ConstraintValidator<HostIdNotNullSpecification, HostId> {
    @Override
    public void initialize(HostIdNotNullSpecification hostIdSpecification) {
    }

    @Override
    public boolean isValid(HostId hostId, ConstraintValidatorContext constraintValidatorContext) {
        // Null check
        if (hostId == null) {
            // A null HostId fails here, unlike the other validators, which let null pass.
            return false;
        } else if (hostId.getType() == null || hostId.getValue() == null
                || hostId.getValue().isEmpty()) {
            // Both type and value are required. Only an empty value is rejected, not a
            // whitespace-only one.
            return false;
        }
        return true;
    }
}
