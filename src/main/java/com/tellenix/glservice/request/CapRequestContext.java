package com.tellenix.glservice.request;

import com.tellenix.glservice.interfaces.RequestOptions;

/**
 * What the licensing steps read of a client's capability request: the {@link RequestDetails}
 * (operation, features asked for, correlation id, feature selectors and borrow interval) and the
 * {@link RequestOptions} (all features asked for, incremental).
 */
public interface CapRequestContext extends RequestDetails, RequestOptions {
}
