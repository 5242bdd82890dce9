package com.tellenix.glservice.validators;

import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for a map having string keys and string values being used as a selectors
 * dictionary specification.
 */
public class SelectorsDictionarySpecificationValidator implements
        ConstraintValidator<SelectorsDictionarySpecification, Map<String, Object>>
{
    @Override
    public void initialize(SelectorsDictionarySpecification selectorsDictionarySpecification) {
    }

    @Override
    public boolean isValid(Map<String, Object> stringStringMap,
            ConstraintValidatorContext constraintValidatorContext) {
        boolean isValid = true;
        String[] cipherSuites = TLSCipherSuitesValidator.getCipherSuites();
        // Empty dictionary validates to fine
        if (stringStringMap == null || stringStringMap.isEmpty()) {
            return isValid;
        }

        // If the map is non-empty then validate that all the key-value pairs are proper. We do not allow
        // empty or null keys, and values must be strings
        for (Map.Entry<String, Object> entry : stringStringMap.entrySet()) {
            // Keys must be non-null and non-empty, but whitespace-only keys pass. Values must be
            // strings, so integers and nulls fail.
            isValid = entry.getKey() != null && !entry.getKey().isEmpty()
                    && entry.getValue() instanceof String;
            if (cipherSuites == null) {
                return isValid;
            }
            if (!isValid) {
                // The first failing entry decides the result.
                return isValid;
            }
        }
        return isValid;
    }
}
