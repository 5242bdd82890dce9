/*
 * Callback given a GlsPartitionCollectionBuilder.Builder; it returns nothing, so its changes go
 * onto the builder itself.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;

public interface PartitionBuilderConfigurer {

    public void configure(GlsPartitionCollectionBuilder.Builder builder);
}
