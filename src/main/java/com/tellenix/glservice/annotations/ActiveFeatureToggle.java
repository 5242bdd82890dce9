package com.tellenix.glservice.annotations;

import com.tellenix.glservice.types.FeatureToggle;
import com.tellenix.glservice.types.FeatureToggleCondition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Marks a bean or method as being conditional based on a feature toggle.
 *
 * This annotation directs Spring's conditional processing to register the associated element only if the toggle
 * condition matches.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(FeatureToggleCondition.class)
public @interface ActiveFeatureToggle {
    /**
     * @return {@link FeatureToggle} for which the annotated element is activated
     */
    FeatureToggle toggle();
}
