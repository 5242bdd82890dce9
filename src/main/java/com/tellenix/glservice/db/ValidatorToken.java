package com.tellenix.glservice.db;

/**
 * Parameter type of the package-level constructor of AllowedValuesValidator.
 */
class ValidatorToken {
}
