/*
 * Validates a host id string of the form value or value/type by actually building a HostId from
 * it, so the check matches whatever HostId.parseIdType and HostId.newInstance accept; a
 * FlxException from either call marks the string invalid.
 */
package com.tellenix.glservice.validators;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for checking a string host id specification configuration.
 */
public class HostIdSpecificationValidator implements ConstraintValidator<HostIdSpecification, String> {
    @Override
    public void initialize(HostIdSpecification hostIdSpecification) {
    }

    @Override
    public boolean isValid(String hostIdSpec, ConstraintValidatorContext constraintValidatorContext) {
        boolean isValid = true;
        // Null passes so an unset field is allowed, while an empty string is rejected below.
        if (hostIdSpec == null) {
            return true;
        }

        if (hostIdSpec.isEmpty()) {
            isValid = false;
        } else {
            try {
                // Trimming happens before the split: " abc/XYZ " gives value "abc" and type text
                // "xyz" after lowercasing, while "a/b/c" gives three parts and fails.
                String[] splitHostId = hostIdSpec.trim().split("/");

                if (splitHostId.length == 2) {
                    HostId.newInstance(HostId.parseIdType(splitHostId[1].toLowerCase()),
                            splitHostId[0]);
                    isValid = true;
                } else if (splitHostId.length == 1) {
                    // Without a slash, the whole text is taken as a STRING-type host id.
                    HostId.newInstance(SharedConstants.HostIdType.STRING,
                            splitHostId[0]);
                    isValid = true;
                } else {
                    isValid = false;
                }
            } catch (FlxException e) {
                isValid = false;
            }
        }
        return isValid;
    }
}
