package com.tellenix.glservice.types;

import com.tellenix.glservice.annotations.ActiveFeatureToggle;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The Spring condition behind {@link ActiveFeatureToggle}: an annotated bean or bean method is
 * registered only while the toggle the annotation names is enabled.
 */
public class FeatureToggleCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ActiveFeatureToggle.class.getName());
        return ((FeatureToggle) attributes.get("toggle")).isEnabled();
    }
}
