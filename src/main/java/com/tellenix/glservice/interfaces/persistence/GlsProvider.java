/*
 * Marker type that adds nothing to Factory.Provider except a distinct name.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.bs.Factory.Provider;

public interface GlsProvider extends Provider {

}
