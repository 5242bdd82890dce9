package com.tellenix.glservice.licensing;

/**
 * {@linkplain StringValidator Config validator} of the licensing configuration that
 * refuses a boolean item's value that is neither true nor false.
 */
class BooleanValidator extends StringValidator {

    BooleanValidator(LicensingConfigurationSource$ConfigSource source) {
        super(source);
    }

    @Override
    boolean accepts(String value) {
        return Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value);
    }
}
