package com.tellenix.glservice.interfaces.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Annotation ConfigScope.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.METHOD })
public @interface ConfigScope {
	
	/**
	 * Value.
	 *
	 * @return the string
	 */
	String value();
}
