/*
 * Mutable builder for identity data: each setter stores one of name, publisher name, identity
 * bytes or script and returns this for chaining, and build() turns the current values into a new
 * GlsIdentityDataEntity; fields never set stay null.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilder;

import java.util.Arrays;

class GlsIdentityDataBuilderBeanImplementation$GlsIdentityDataBuilderImplementation implements GlsIdentityDataBuilder {

    private GlsIdentityDataBuilderBeanImplementation$GlsIdentityDataBuilderImplementation() {
    }

    public GlsIdentityDataBuilder setName(String name){
      this.name = name;
      return this;
    }

    public GlsIdentityDataBuilder setPublisherName(String publisherName){
      this.publisherName = publisherName;
      return this;
    }

    public GlsIdentityDataBuilder setIdentity(byte[] identity){
      BaseEntity[] flowEntities = GlsUserBuilderBeanImpl.getInstances();
      if (identity != null) {
        // The builder keeps its own copy, so later writes to the caller's array do not change what
        // build() passes on.
        this.identity = Arrays.copyOf(identity,identity.length);
        if (flowEntities == null) {
          return this;
        }
      } else {
        // Null clears any identity set earlier.
        this.identity = null;
      }
      return this;
    }

    public GlsIdentityDataBuilder setScript (String script){
      this.script = script;
      return this;
    }

    public GlsIdentityData build(){
      // Each call makes a new entity from the current fields, so one builder can produce several.
      return new GlsIdentityDataEntity (name, publisherName, identity, script);
    }

    GlsIdentityDataBuilderBeanImplementation$GlsIdentityDataBuilderImplementation(
        GlsIdentityDataBuilderBeanImplementation$1 accessMarker) {
      this();
    }

    private String name = null;
    private String publisherName = null;
    private byte[] identity = null;
    private String script = null;
  }
