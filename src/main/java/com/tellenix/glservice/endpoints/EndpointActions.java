/*
 * Single-method contract that runs an endpoint against a server instance using the raw servlet
 * request and response and returns a MessageRecord.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.parameters.P;

public abstract interface EndpointActions
{
  public abstract MessageRecord execute(@P("instance") GlsServerInstance instance, HttpServletRequest request, HttpServletResponse response)
    throws FlxException, IOException;
}
