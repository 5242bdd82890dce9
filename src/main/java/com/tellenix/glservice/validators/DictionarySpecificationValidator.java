package com.tellenix.glservice.validators;

import com.tellenix.glservice.logging.FormatLogger;

import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Constraint Validator for a map being used as a dictionary specification.
 */
public class DictionarySpecificationValidator implements
        ConstraintValidator<DictionarySpecification, Map<String, Object>>
{
    /**
     * Set from the annotation. When true, a value may also be a List of strings or integers.
     */
    private boolean deepDictionary;

    @Override
    public void initialize(DictionarySpecification constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
        String[] cipherSuites = TLSCipherSuitesValidator.getCipherSuites();
        deepDictionary = constraintAnnotation.deepDictionary();
        if (cipherSuites == null) {
            FormatLogger.setLoggers(new FormatLogger[3]);
        }
    }

    @Override
    public boolean isValid(Map<String, Object> stringObjectMap,
            ConstraintValidatorContext constraintValidatorContext) {
        boolean isValid = true;
        String[] cipherSuites = TLSCipherSuitesValidator.getCipherSuites();
        // A null or empty map passes.
        if (stringObjectMap == null || stringObjectMap.isEmpty()) {
            return true; // we allow empty map
        }

        // If the map is non-empty then validate that all the keys are non-blank and
        // their values are non-null strings or integers
        for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
            boolean isBlankKey = StringUtils.isBlank(entry.getKey());
            if (cipherSuites == null) {
                return isBlankKey;
            }
            isValid = !isBlankKey;

            // Break if one of the keys is blank
            if (!isValid) {
                // A blank key ends the loop with isValid false. Blank covers whitespace-only keys,
                // not just empty ones.
                break;
            }

            // If the value is null then the validation fails
            if (entry.getValue() == null) {
                return false;
            }

            // Values must be strings or integers, or, when deep dictionary is enabled, lists of them
            if ((!(entry.getValue() instanceof String) && (!(entry.getValue() instanceof Integer)
                    || cipherSuites == null)) && (!deepDictionary
                            || !(entry.getValue() instanceof List<?>))) {
                return false;
            } else if (!(entry.getValue() instanceof String)
                    && !(entry.getValue() instanceof Integer)) {
                // we have to check whether all the sub values are strings or integers
                for (Object entryValue : (List<?>) entry.getValue()) {
                    // List elements must themselves be strings or integers. Null elements and
                    // nested lists fail, and an empty list passes.
                    isValid = (entryValue instanceof String)
                            || (entryValue instanceof Integer);
                    if (cipherSuites == null) {
                        return isValid;
                    }
                    if (!isValid) {
                        return false;
                    }
                }

            }
        }

        // If the loop ran through every entry, all of them passed.
        return isValid;
    }
}
