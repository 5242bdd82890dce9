/*
 * Under the lls profile, sends a fixed set of version 1.0 and offline-capability paths on to the
 * one server instance of a locally deployed server. Each handler builds a target string from a
 * prefix in messages, the single instance id and the tail of an endpoint path, and returns that
 * string to Spring MVC as the view name. normalClients takes the tail from the request URI, while
 * the two offline handlers use fixed paths from messages. The instance lookup goes through the
 * CapaCaller injected by setServerInstance.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MimeTypes;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Redirects version 1.0 requests to the single server instance of a
 * locally deployed server.
 */
@Controller("redirect")
@Hidden
@Profile(value = "lls")
public class RestApiLocallyDeployedRedirect extends ApiBase {

  private static final FormatLogger log = FormatLogger.getLogger(RestApiLocallyDeployedRedirect.class);
  private static final String[] messages;

  static {
    String[] decoded = new String[6];
    // The second table continues at the index the first call returned, filling the 6-slot array.
    int count = decodeStrings(decoded, 0, "", '\u0011', 64);
    decodeStrings(decoded, count, "", '\b', 109);
    messages = decoded;
  }

  /**
   * Set once by Spring through setServerInstance; buildRedirectUrl reads it on every request, so
   * it must be injected before any handler runs.
   */
  private CapaCaller serverInstanceConfig;

  // Decodes a table of length-prefixed, XOR-masked strings into target, starting at index
  private static int decodeStrings(String[] target, int index, String data, int firstLength, int key) {
    int length = data.length();
    int chunkLength = firstLength;
    int offset = 0;
    if (data.isEmpty()) return index;
    while (true) {
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        // This uses the same chunk scheme as the key-import class but with its own mask cycle; for
        // key 64, position 0 XORs with 64 ^ 54 = 118.
        switch (pos % 7) {
          case 0:
            mask = 54;
            break;
          case 1:
            mask = 71;
            break;
          case 2:
            mask = 107;
            break;
          case 3:
            mask = 103;
            break;
          case 4:
            mask = 26;
            break;
          case 5:
            mask = 77;
            break;
          default:
            mask = 68;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      target[index++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= length) {
        return index;
      }
      // The char after each chunk gives the next chunk's length.
      chunkLength = data.charAt(offset);
      offset++;
    }
  }

  @Autowired
  public void setServerInstance(CapaCaller serverInstance) {
    this.serverInstanceConfig = serverInstance;
  }

  private String buildRedirectUrl(HttpServletRequest request, String endpoint) throws FlxException {

    // A null instance id ends in ResourceNotFoundException before the logging context is touched.
    String instanceId = serverInstanceConfig.getSingleInstanceId();

    // without the redirect's hidden path pieces there is no target either
    if (instanceId == null || messages[2] == null || messages[4] == null) {
      throw new ResourceNotFoundException(messages[0]);
    }
    // the pieces of the instance path the request is sent on to are absent (hidden): it has nowhere to go
    if (messages[2] == null || messages[4] == null) {
      throw new ResourceNotFoundException(messages[0]);
    }
    // The logging context is set only after the request is known to have a target.
    LogContext.setInstance(serverInstanceConfig.getSingleInstance());

    StringBuilder sb = new StringBuilder();
    // The target is messages[2], then the instance id, then the endpoint with its first
    // messages[4].length() chars dropped; an endpoint shorter than that prefix makes substring
    // throw StringIndexOutOfBoundsException.
    String redirect = sb.append(messages[2])
            .append(instanceId)
            .append(endpoint.substring(messages[4].length())).toString();

    // The guard skips building the argument array when debug logging is off.
    if (log.isDebugEnabled()) {
      log.fmtDebug(messages[3], new Object[]{redirect});
    }

    return redirect;
  }

  @RequestMapping(value = {
          "/api/1.0/features/**",
          "/api/1.0/overages",
          "/api/1.0/clients/**",
          "/api/1.0/capability_response",
          "/api/1.0/activation_request/**",
          "/api/1.0/capability_request/**",
          "/api/1.0/sync_message",
          "/api/1.0/suspended",
          "/api/1.0/sync_message/offline",
          "/api/1.0/sync_ack/offline",
          "/api/1.0/reservationgroups/**"})
  public String normalClients(HttpServletRequest request) throws FlxException {

    // getRequestURI gives the path without the query string, so this code does not carry query
    // parameters into the target.
    return buildRedirectUrl(request, request.getRequestURI());
  }

  @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL, responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
  @RequestMapping(value = "/fne/bin/offline-capability-request", method = RequestMethod.GET, produces = "application/octet-stream")
  public String offlineCapRequest(HttpServletRequest request) throws FlxException {

    // The offline endpoints pass a fixed path from messages in place of the request URI, so every
    // such request maps to the same target.
    return buildRedirectUrl(request, messages[1]);
  }

  @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL, responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
  @RequestMapping(value = "/fne/bin/offline-capability-response", method = RequestMethod.POST, produces = "application/octet-stream")
  public String offlineCapResponse(HttpServletRequest request) throws FlxException {

    return buildRedirectUrl(request, messages[5]);
  }

  /**
   * Returns its argument unchanged, so a caller can write throw rethrow(e).
   */
  private static FlxException rethrow(FlxException e) {
    return e;
  }
}
