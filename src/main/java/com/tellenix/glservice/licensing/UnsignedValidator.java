package com.tellenix.glservice.licensing;

/**
 * {@linkplain StringValidator Config validator} of the licensing configuration that
 * refuses an item's value that is negative.
 */
class UnsignedValidator extends StringValidator {

    UnsignedValidator(LicensingConfigurationSource$ConfigSource source) {
        super(source);
    }

    @Override
    boolean accepts(String value) {
        return !value.startsWith("-");
    }
}
