/*
 * Lets Spring MVC handler methods receive the GlsServerInstance stored on the current request as a
 * plain parameter. supportsParameter claims only parameters whose declared type is exactly
 * GlsServerInstance, and resolveArgument then reads the request attribute named by attributeName.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves a server instance handler argument from a request attribute.
 * No logic here other than retrieving the request attribute for the server instance.
 */
public class ServerInstanceArgumentResolver implements HandlerMethodArgumentResolver 
{
//total number of messages: 1
private static final String attributeName;
static {
    // The attribute name is built once: each char is XORed with 109 XORed with a mask chosen by
    // its position modulo 7.
    char[] delta = "".toCharArray();
    for (int i2 = 0, total2 = delta.length; i2 < total2; i2++) {
        int mask;
        switch (i2 % 7) {
            case 0:
                mask = 4;
                break;
            case 1:
                mask = 96;
                break;
            case 2:
                mask = 80;
                break;
            case 3:
                mask = 68;
                break;
            case 4:
                mask = 61;
                break;
            case 5:
                mask = 19;
                break;
            default:
                mask = 37;
                break;
        }
        delta[i2] = (char)(delta[i2] ^ (109 ^ mask));
    }
    attributeName = new String(delta).intern();
}
    
    public boolean supportsParameter(final MethodParameter parameter)  
    {
        // Uses equals rather than isAssignableFrom, so this resolver does not handle subtypes or
        // supertypes of GlsServerInstance.
        return parameter.getParameterType().equals(GlsServerInstance.class);
    }

    @Override
    public Object resolveArgument(@Nonnull final MethodParameter parameter, 
                                  final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest, 
                                  final WebDataBinderFactory binderFactory) throws Exception 
    {
        HttpServletRequest req = (HttpServletRequest) webRequest.getNativeRequest();
        // An empty name yields null without a lookup. A missing attribute also yields null, and
        // the handler receives that null as its argument.
        Object instance = attributeName.isEmpty() ? null : req.getAttribute(attributeName);
        return instance;
    }
}
