/*
 * Accepts a property value only when isInteger passes with the bounds 0 and 2.
 */
package com.tellenix.glservice.db;

class Max2IntegerValidator
        extends AbstractPropertyValidator {
    Max2IntegerValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        return 
                isInteger(
                        string, 0, 2);
    }
}
