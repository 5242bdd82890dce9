/*
 * Accepts a property value only when the inherited isInteger check passes with the bounds 0 and
 * Integer.MAX_VALUE.
 */
package com.tellenix.glservice.db;

class NonNegativeIntegerValidator
        extends AbstractPropertyValidator {
    NonNegativeIntegerValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        return 
                isInteger(
                        string, 
                        0, 
                        Integer.MAX_VALUE);
    }
}
