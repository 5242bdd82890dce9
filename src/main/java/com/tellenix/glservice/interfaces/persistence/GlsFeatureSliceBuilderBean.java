/*
 * Factory that hands out a GlsFeatureSliceBuilder, so callers need no implementation class.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsFeatureSliceBuilderBean {

    GlsFeatureSliceBuilder createFeatureSliceBuilder();

}
