/*
 * Accepts a property value only when isInteger passes with the bounds 0 and 4.
 */
package com.tellenix.glservice.db;

class Max4IntegerValidator
        extends AbstractPropertyValidator {
    Max4IntegerValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        return 
                isInteger(
                        string, 0, 4);
    }
}
