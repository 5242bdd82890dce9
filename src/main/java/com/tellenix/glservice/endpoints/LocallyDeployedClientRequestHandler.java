/*
 * Handles binary capability requests posted to /fne/bin/capability or /request while the lls
 * profile is active. Every request runs against the one server instance returned by
 * CapaCaller.getSingleInstance. That instance is put in LogContext before the request goes to the
 * inherited processRequest, and the context is cleared afterwards whether or not processing
 * succeeded.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller ("localclient") 
@Profile("lls")
public class LocallyDeployedClientRequestHandler extends RequestHandlerBase {

	@Autowired
	CapaCaller serverInstance;
	
	// The untrusted EndpointActions bean, handed to the base class through getEndpointActions.
	@Autowired
	@Qualifier("untrusted")
	private EndpointActions actions;

	private static final String failureMessage;

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 3;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 14;
				break;
			case 4:
				key = 45;
				break;
			case 5:
				key = 3;
				break;
			default:
				key = 8;
				break;
			}
			// Decodes the message used when an IOException is wrapped: each char is XORed with 46
			// XOR a key chosen by its index modulo 7.
			chars[i] = (char) (chars[i] ^ (46 ^ key));
		}
		failureMessage = new String(chars).intern();
	}
	
	@Override
	protected EndpointActions getEndpointActions() {
		return actions;
	}
	
	@EndpointSemantics (requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL, responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
	@RequestMapping(value = {
			"/fne/bin/capability",
			"/request" }, method = RequestMethod.POST, produces = {
					"application/octet-stream" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@Hidden
	public MessageRecord handleUntrustedRequest(
			final HttpServletRequest request, final HttpServletResponse response) throws FlxException, IOException {
		
		GlsServerInstance instance = serverInstance.getSingleInstance();
		
		MessageRecord record;
		try {
			LogContext.setInstance(instance);
			record = processRequest(instance, request, response);
		} catch (IOException e) {
			// Only IOException is converted; the finally block still clears LogContext before the
			// exception leaves the method.
			throw new FlxException(e, failureMessage);
		} finally {
			LogContext.clear();
		}
		// Runs only after processRequest returns normally, because any exception leaves the method
		// before this point.
		if (QueryParamFilter.getBasePath() == null) {
			RequestHandlerBase.setCurrentContext("");
		}
		return record;
	}
}
