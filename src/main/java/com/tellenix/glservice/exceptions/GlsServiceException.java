/*
 * Subclass of FlxRuntimeException whose only constructor passes one shared constant message up to
 * the superclass.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxRuntimeException;

public class GlsServiceException extends FlxRuntimeException {

  private static final String message = "".intern();

  public GlsServiceException() {
    super(message);
  }

}
