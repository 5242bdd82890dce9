/*
 * Single-method contract for any object that exposes a name string.
 */
package com.tellenix.glservice.interfaces;

public interface NamedEntity {

  String getName();
}
