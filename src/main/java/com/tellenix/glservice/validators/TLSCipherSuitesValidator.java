/*
 * Validates a configured TLS cipher suite name by comparing it case-insensitively with the names
 * of every CipherSuite enum constant; null passes and an empty string fails. The class also holds
 * a static string array that other validators read through getCipherSuites and replace through
 * setCipherSuites.
 */
package com.tellenix.glservice.validators;

import com.tellenix.glservice.types.CipherSuite;

import java.util.EnumSet;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint Validator for checking that a configured TLS cipher suite name is a known cipher suite.
 */
public class TLSCipherSuitesValidator implements ConstraintValidator<TLSCipherSuitesSpecification, String> {
    /**
     * Static, so one array is shared by every instance and by the other validators that use the
     * accessors.
     */
    private static String[] cipherSuites;
    @Override
    public void initialize(TLSCipherSuitesSpecification constraintAnnotation) {
    }

    static{
        if(getCipherSuites() == null){
            setCipherSuites(new String[4]);
        }
    }

    @Override
    public boolean isValid(String cipherSuiteString, ConstraintValidatorContext constraintValidatorContext) {
        if (cipherSuiteString == null) {
            // Null is allowed
            return true;
        }

        if (cipherSuiteString.isEmpty()) {
            return false;
        }

        // Both sides are lowercased with Locale.ENGLISH, so the result does not depend on the
        // default locale, and the set of names is built again on each call.
        return EnumSet.allOf(CipherSuite.class)
                .stream()
                .map(CipherSuite::name)
                .map(cs -> cs.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toSet()).
                contains(cipherSuiteString.toLowerCase(Locale.ENGLISH));
    }

    public static void setCipherSuites(String[] cipherSuites) {
        TLSCipherSuitesValidator.cipherSuites = cipherSuites;
    }

    public static String[] getCipherSuites() {
        return cipherSuites;
    }
}
