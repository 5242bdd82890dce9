/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package com.tellenix.glservice.endpoints.api;

public interface EndpointMarker {

}
