package com.tellenix.glservice.types;

import java.util.Objects;

/**
 * The FallbackValue class wraps an optional set value of type T together with a non-null default
 * value of type T.
 * <p>
 * When no value is set, the default value is returned. This allows telling a configured value
 * apart from the default value of a field.
 * </p>
 *
 * @param <T> This is the generic type for the class.
 */
public final class FallbackValue<T> {
	/**
	 * Null means no value is set. A set value is never null, so getValue() falls back only while
	 * this field is null.
	 */
	private T value;
	private final T defaultValue;

	/**
	 * Constructor which holds only the default value.
	 * <p>
	 * The {@link FallbackValue#value} field remains null.
	 * </p>
	 *
	 * @param defaultValue Default value of the field.
	 * @throws NullPointerException This is thrown if the default provided is null.
	 */
	private FallbackValue(T defaultValue) {
		value = null;
		this.defaultValue = Objects.requireNonNull(defaultValue);
	}

	/**
	 * Constructor which holds a value and the default value.
	 *
	 * @param value Value to wrap.
	 * @param defaultValue Default value to wrap.
	 * @throws NullPointerException This is thrown if either argument is null.
	 */
	private FallbackValue(T value, T defaultValue) {
		this.value = Objects.requireNonNull(value);
		this.defaultValue = Objects.requireNonNull(defaultValue);
	}

	/**
	 * Create a new FallbackValue instance wrapping a value and a default.
	 *
	 * @param value Value to wrap.
	 * @param defaultValue Default value to fall back on.
	 * @return Instance of a FallbackValue.
	 * @throws NullPointerException This is thrown if the provided arguments are null.
	 */
	public static <T> FallbackValue<T> of(T value, T defaultValue) {
		return new FallbackValue<>(value, defaultValue);
	}

	/**
	 * Create a clean instance of a FallbackValue with just a default value.
	 *
	 * @param defaultValue Default value to fall back on.
	 * @return Instance of a FallbackValue.
	 * @throws NullPointerException This is thrown if the default value provided is null.
	 */
	public static <T> FallbackValue<T> ofDefault(T defaultValue) {
		return new FallbackValue<>(defaultValue);
	}

	/**
	 * Override the value for the field to a specified value.
	 *
	 * @param value Value to override with.
	 */
	public void setValue(T value) {
		// Unlike of(), null is accepted here and clears the set value, so getValue() returns the
		// default again.
		this.value = value;
	}

	/**
	 * Get the set value or the fallback value if not set.
	 *
	 * @return The set overriding value or the fallback value.
	 */
	public T getValue() {
		// Never returns null, because defaultValue is checked non-null at construction.
		return value == null ? defaultValue : value;
	}

	/**
	 * Check if a value was set overriding the fallback.
	 *
	 * @return True if the set value is present (not null).
	 */
	public boolean isPresent() {
		return value != null;
	}

	/**
	 * Checks whether the set value matches the fallback
	 *
	 * @return True if no value is set or the value matches the default
	 */
	public boolean isDefault() {
		// A value equal to the default counts as default even though isPresent() is true: of(5, 5)
		// is both present and default.
		return value == null || defaultValue.equals(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof FallbackValue<?>)) {
			return false;
		}

		FallbackValue<?> other = (FallbackValue<?>) obj;

		// Only the effective values are compared, not the defaults or whether a value was set:
		// ofDefault(5) equals of(5, 7).
		return Objects.equals(this.getValue(), other.getValue());
	}

	@Override
	public int hashCode() {
		// Hashes the same effective value that equals() compares, so equal instances hash alike.
		return Objects.hash(this.getValue());
	}
}
