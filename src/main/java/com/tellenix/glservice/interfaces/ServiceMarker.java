/*
 * Interface with no members, usable only as a type tag.
 */
package com.tellenix.glservice.interfaces;

public interface ServiceMarker {
}
