/*
 * Unchecked exception that takes either a caller's message or, from the no-argument constructor,
 * one shared constant message.
 */
package com.tellenix.glservice.exceptions;

public class ServiceRuntimeException extends RuntimeException {

  private static final String message = "".intern();

  public ServiceRuntimeException(String msg) {
    super(msg);
  }

  public ServiceRuntimeException() {
    super(message);
  }

}
