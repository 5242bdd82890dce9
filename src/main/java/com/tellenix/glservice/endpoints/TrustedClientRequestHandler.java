/*
 * Spring controller, active only under the "datacenter" profile, that accepts binary-protocol
 * POSTs on three instance paths and passes each request to the injected "trusted" actions through
 * the base class's processRequest. An IOException from that work is rethrown as an FlxException
 * carrying errorMessage. The inherited exception handler then turns any FlxException into an ERROR
 * record.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Implements a REST controller for processing trusted client requests.
 */
@Controller("trusted-handler")
@Profile("datacenter")
public class TrustedClientRequestHandler extends RequestHandlerBase {

  /**
   * The "trusted" bean is what getEndpointActions hands to processRequest in the base class, so it
   * decides what each request does.
   */
  @Autowired
  @Qualifier("trusted")
  private EndpointActions actions;

  /**
   * Set once in the static block below and used only when an IOException is wrapped.
   */
  private static final String errorMessage;

  // Decodes the encoded error message text
  static {
    char[] chars = "".toCharArray();
    int index = 0;
    // The do-while runs its body before testing, so this guard keeps an empty array from being
    // indexed at 0.
    if (chars.length > 0)
    do {
      int key;
      // The key cycles by position modulo 7; for index 9, 9 % 7 = 2 gives key 100, and the
      // character is XORed with 123 ^ 100 = 31.
      switch (index % 7) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 11;
          break;
        case 2:
          key = 100;
          break;
        case 3:
          key = 23;
          break;
        case 4:
          key = 60;
          break;
        case 5:
          key = 82;
          break;
        default:
          key = 8;
          break;
      }
      chars[index] = (char) (chars[index] ^ (123 ^ key));
      index++;
    } while (index < chars.length);
    errorMessage = new String(chars).intern();
  }

  @Override
  protected EndpointActions getEndpointActions() {
    return actions;
  }

  /**
   * Process trusted client requests.
   */
  @Profile("!caprequests-disabled")
  @Hidden
  @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL, responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
  @RequestMapping(
      value = {
          "/instances/{instanceid}/trusted",
          "/instances/{instanceid}/desiredFeatures",
          "/capability/{instanceid}/desiredFeatures"
          },
      method = RequestMethod.POST,
      produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public MessageRecord handleTrustedRequest(
      final HttpServletRequest request,
      @Parameter(hidden = true) GlsServerInstance server,
      @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
      @PathVariable("instanceid")
      final String instanceId, final HttpServletResponse response)
      throws FlxException {
    try {
      return processRequest(server, request, response);
    } catch (IOException e) {
      // Wrapping keeps the method's checked exceptions to FlxException, which the inherited refuse
      // handler answers with an ERROR record and an HTTP status.
      throw new FlxException(e, errorMessage);
    }
  }
}
