package com.tellenix.glservice.types;

/**
 * A condition on a value, such as the vendor string a feature must have to be taken into a
 * partition.
 *
 * @param <T> the type of the value
 */
public interface ValueMatcher<T> {

    /**
     * @param value the value to test
     * @return true if the value meets the condition
     */
    boolean matches(T value);
}
