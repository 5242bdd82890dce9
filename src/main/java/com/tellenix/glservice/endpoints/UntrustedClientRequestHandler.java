/*
 * Handles binary requests posted to /instances/{instanceid}/request. The server instance arrives
 * as a hidden method parameter alongside the identifier from the path. A missing instance is
 * reported as a ResourceNotFoundException that carries the identifier. Otherwise the untrusted
 * EndpointActions bean executes the request, and its MessageRecord is written as the octet-stream
 * response body. Both failure paths use the same message, decoded at class load.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.annotations.ResourceConstrained;
import com.tellenix.glservice.annotations.WithInstanceBulkhead;
import com.tellenix.glservice.db.DiskSpaceMonitor;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller ("untrusted-handler")
public class UntrustedClientRequestHandler extends RequestHandlerBase {


    private static final String failureMessage;

    static {
        // Each char is XORed with 69 XOR a key picked by its index modulo 7; index 9, for example,
        // uses the key of index 2.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
            case 0:
                key = 36;
                break;
            case 1:
                key = 50;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 47;
                break;
            case 4:
                key = 10;
                break;
            case 5:
                key = 105;
                break;
            default:
                key = 8;
                break;
            }
            chars[i] = (char) (chars[i] ^ (69 ^ key));
        }
        failureMessage = new String(chars).intern();
    }
    
    // Shared with the base class through getEndpointActions, and also called directly by the
    // handler below.
    @Autowired
    @Qualifier("untrusted")
    private EndpointActions actions;

    @Autowired (required = false)
	private DiskSpaceMonitor freeSpaceMonitor;
    
    @Override
    protected EndpointActions getEndpointActions() {
        return actions;
    }
    
    // Both request and response media types are the binary protocol, matching the octet-stream
    // produces value. @Hidden keeps the endpoint out of the OpenAPI description.
    @EndpointSemantics (requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL, responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
    @Profile("!caprequests-disabled")
    @WithInstanceBulkhead
    @ResourceConstrained
    @RequestMapping(value = {
            "/instances/{instanceid}/request",
    }, method = RequestMethod.POST, produces = {
            "application/octet-stream" })
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @Hidden
    public MessageRecord handleUntrustedRequest(
            final HttpServletRequest request,           
            @Parameter(hidden = true) GlsServerInstance instance, 
            @Parameter(
                    description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH) @PathVariable(
                            "instanceid") final String instanceId,          
            final HttpServletResponse response) throws FlxException {

        // instanceId is used only to name the missing instance in this exception.
        if (instance == null) {
            // the request interceptor resolves the instance from the path under a name this copy
            // hides; without it the instance is refused as the interceptor refuses an unknown one
            throw new ResourceNotFoundException(failureMessage, instanceId);
        }
        try {
            // Unlike the local handler, this calls execute directly, without processRequest and
            // without setting LogContext.
            MessageRecord msg = actions.execute(instance, request, response);
            
            return msg;

        } catch (IOException e) {
            // Only IOException is wrapped, with its cause kept; any other exception from execute
            // leaves the method as thrown.
            throw new FlxException (e, failureMessage);
        }

    }

}
