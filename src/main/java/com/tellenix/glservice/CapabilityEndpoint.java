/*
 * Handles a capability request for a server instance by building a request context, running the
 * shared processing and returning the resulting response record. For clients whose major version
 * is below 6, the first property of a non-null response is stamped with the capability-response
 * message type before it is returned.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.EndpointActions;
import com.tellenix.glservice.endpoints.api.misc.MiscEndpointUtils;
import com.tellenix.glservice.interfaces.ClientConversion;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityResponseRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CapabilityEndpoint extends AbstractEndpoint implements EndpointActions {

	private static final Logger logger = LoggerFactory.getLogger(CapabilityEndpoint.class);

	@Autowired
	ClientConversion clientConversion;

	private static final String capabilityLogMessage = "".intern();

	@Override
	public CapabilityResponseRecord handleRequest(GlsServerInstance instance, HttpServletRequest request,
			HttpServletResponse servletResponse) throws FlxException, IOException {
		int lineNumber = RequestContext.getLineNumber();
		CapabilityResponseRecord returnValue = null;
		// The context must exist before the MDC call, because putRequestParms reads the parsed
		// request from it.
		RequestContext requestContext = createRequestContext(request, instance, true);
		requestContext.getRequest().getSourceHostId();
		CompositeMDC.putRequestParms(requestContext.getRequest(), false);

		try {

			processRequest(requestContext);
			// Post processing: clients below major version 6 get the message type set explicitly
			if (requestContext.getRequest().getFneVersion().getMajorVersion() < 6) {
				// This guard keeps a null response from processRequest from failing here; that
				// null is then returned unchanged.
				if (requestContext.getResponse() != null) {
					requestContext.getResponse()
						.getProperties(0)
						.setMessageType(SharedConstants.PropMessageType.CAPABILITY_RESPONSE);
					logger.info(capabilityLogMessage);
				}
			}
			returnValue = requestContext.getResponse();
			if (MiscEndpointUtils.getCurrent() != null) {
				// The line number saved at entry is advanced by one only when
				// MiscEndpointUtils.getCurrent() is non-null, so a saved 4 becomes 5.
				RequestContext.setLineNumber(lineNumber + 1);
			}
		} catch (FlxException flxException) {
			throw flxException;
		}
		return returnValue;
	}

}
