package com.tellenix.glservice.types;

/**
 * Tests values against one expression: a plain value or a pattern.
 *
 * @param <T> the type of the values
 */
public interface Matcher<T> extends ValueMatcher<T> {

    /**
     * @param value the value to test
     * @return true if the value matches the expression
     */
    boolean matches(T value);

    /**
     * @return true if the expression is a pattern rather than a plain value
     */
    boolean isPattern();

    /**
     * @return the expression's value
     */
    T getValue();
}
