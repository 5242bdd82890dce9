/*
 * Empty marker interface with no members.
 */
package com.tellenix.glservice.endpoints;

public abstract interface Components {}
