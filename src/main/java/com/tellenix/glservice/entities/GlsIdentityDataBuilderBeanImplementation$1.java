/*
 * Empty marker type; the builder's package-private constructor takes it, and callers pass null.
 */
package com.tellenix.glservice.entities;

class GlsIdentityDataBuilderBeanImplementation$1 {}
