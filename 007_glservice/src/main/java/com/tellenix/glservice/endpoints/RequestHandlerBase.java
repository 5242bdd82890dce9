package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for REST endpoint request handlers.<br>
 *
 */
public abstract class RequestHandlerBase {

  private static final Logger logger = LoggerFactory.getLogger(RequestHandlerBase.class);
  private static String currentContext;
  static {
    setCurrentContext(null);
  }

  abstract protected EndpointActions getEndpointActions();

  protected MessageRecord processRequest(final GlsServerInstance server, final HttpServletRequest request,
      final HttpServletResponse response) throws FlxException, IOException {
    return getEndpointActions().execute(server, request, response);
  }

  /**
   * Set current context
   *
   * @param context Context id
   */
  public static void setCurrentContext(final String context) {
    RequestHandlerBase.currentContext = context;
  }

  /**
   * Get current context
   *
   * @return Current context id
   */
  public static String getCurrentContext() {
    return RequestHandlerBase.currentContext;
  }
}
