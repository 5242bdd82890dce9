package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.exceptions.BadRequestException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.MessageRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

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
   * Answers a request the server refuses with an ERROR record, as the client reads one: the error
   * code's key and the exception's message key as its error texts, the statuses the exception
   * carries, and the HTTP status the exception's class declares (400 for a request refused with an
   * error code, else 500).
   */
  @ExceptionHandler(FlxException.class)
  public ResponseEntity<MessageRecord> refuse(final FlxException e) {
    final MessageRecord error = new MessageRecord(null, PropMessageType.ERROR);
    if (e instanceof ErrorCodeException && ((ErrorCodeException) e).getErrorCode() != null) {
      error.getPropertyMap().addStringValue(PropName.ERROR, ((ErrorCodeException) e).getErrorCode().getKey());
    }
    if (e.getKey() != null) {
      error.getPropertyMap().addStringValue(PropName.ERROR, e.getKey());
    }
    if (e instanceof BadRequestException) {
      error.setStatusList(((BadRequestException) e).getStatusList());
    }
    final ResponseStatus declared = AnnotatedElementUtils.findMergedAnnotation(e.getClass(), ResponseStatus.class);
    final HttpStatus status = declared != null ? declared.value()
        : e instanceof ErrorCodeException ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
    logger.info("Request refused ({}): {}", status.value(), e.getKey());
    return ResponseEntity.status(status).contentType(MediaType.APPLICATION_OCTET_STREAM).body(error);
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
