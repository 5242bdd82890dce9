/*
 * Accepts a JSON object of string pairs on a hidden, non-cacheable POST endpoint, writes it at
 * debug level, and echoes the same map back as the response body.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.api.base.ApiBase;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for logging messages from clients.
 */
@RestController("logmessage")
@Hidden
public class RestApiLogMessage extends ApiBase {

  private static final Logger log = LoggerFactory.getLogger(RestApiLogMessage.class);

  @PostMapping(value = "/api/1.0/integration/logmessage")
  @EndpointSemantics(cacheable = false, requiresAuth = false)
  public Map<String, String> logMessage(@RequestBody Map<String, String> message) {
    // The whole map's toString is logged, so every key and value appears in the debug log.
    log.debug(message.toString());
    return message;
  }
}
