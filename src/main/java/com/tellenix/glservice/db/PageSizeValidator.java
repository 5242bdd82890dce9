package com.tellenix.glservice.db;

/**
 * Accepts a database page size: a positive power of two.
 */
class PageSizeValidator extends AbstractPropertyValidator {

    PageSizeValidator() {
    }

    @Override
    public boolean isValid(final String value) {
        return isInteger(value, 1, Integer.MAX_VALUE) && Integer.bitCount(Integer.parseInt(value)) == 1;
    }
}
