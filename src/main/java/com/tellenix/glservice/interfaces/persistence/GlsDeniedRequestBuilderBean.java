/*
 * Factory that hands out a GlsDeniedRequestBuilder, so callers need no implementation class.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsDeniedRequestBuilderBean {

    GlsDeniedRequestBuilder createBuilder();

}
