/*
 * Pairs a feature name with a FeatureRef type from the types package.
 */
package com.tellenix.glservice.interfaces;

public interface TypedFeatureRef {
    String getName();
    com.tellenix.glservice.types.FeatureRef getType();
}
