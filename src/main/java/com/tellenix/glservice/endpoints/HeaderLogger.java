/*
 * Trace-logs HTTP header names and values and request cookie names, with a request id where one is
 * given. At class load, four format strings are decoded from two sources, and then the logger is
 * created. How much each method logs depends on a value read from EndpointGuard: the response
 * methods use getState and the request methods use getCode. logResponseHeaders also writes an
 * incremented state back when QueryParamFilter.getBasePath() is null.
 */
package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpResponse;

public abstract class HeaderLogger {

	private static final FormatLogger log;

	private static final String[] messages;

	static {
		// Two encoded sources; in each, every chunk after the first is prefixed by its length
		String[] decoded = new String[4];
		int count = 0;
		// The second source's chunks continue from where count stopped. messages[0] formats
		// response headers, [1] cookie names, [2] servlet response headers and [3] request
		// headers.
		String[] sources = { "", "" };
		int[] sourceKeys = { 84, 27 };
		for (int source = 0; source < sources.length; source++) {
			String s = sources[source];
			int length = s.length();
			int chunkLength = 12;
			int pos = 0;
			if (s.isEmpty()) java.util.Arrays.fill(decoded, ""); else
			while (true) {
				char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 7) {
					case 0:
						key = 1;
						break;
					case 1:
						key = 33;
						break;
					case 2:
						key = 122;
						break;
					case 3:
						key = 79;
						break;
					case 4:
						key = 41;
						break;
					case 5:
						key = 108;
						break;
					default:
						key = 36;
						break;
					}
					// Each source's own key is mixed into the positional key, so the same position
					// decodes differently in the two sources.
					chars[i] = (char) (chars[i] ^ (sourceKeys[source] ^ key));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				chunkLength = s.charAt(pos);
				pos++;
			}
		}
		messages = decoded;
		log = FormatLogger.getLogger(HeaderLogger.class);
	}

	public static void logResponseHeaders(final String id, ServerHttpResponse response) {
		int state = EndpointGuard.getState();    
		HttpHeaders headers = response.getHeaders();
		Iterator<String> iterator = headers.keySet().iterator();

		label: while(iterator.hasNext()) {
			String key = iterator.next();
			List<String> valuesList = headers.get(key);
			if (valuesList != null) {
				Iterator<String> values = valuesList.iterator();               
				while(values.hasNext()) {
					String val = values.next();
					log.fmtTrace(messages[0], id, key, val);
					// With state 0, continue label moves to the next header after its first value.
					// So headers A=[a1,a2] and B=[b1] log only a1 and b1; with any other state
					// every value is logged.
					if(state == 0) {
						continue label;
					}                
				}              
			}            
			// Reached with state 0 only when a header has a null or empty value list, and this
			// ends the scan of the remaining headers.
			if(state == 0) {
				break;
			}
		}     
		// This runs after logging, so the value read on entry governs this call; only the stored
		// increment can reach later calls.
		if (QueryParamFilter.getBasePath() == null) {
			state++;
			EndpointGuard.setState(state);
		}

	}

	public static void logServletResponseHeaders(String id, HttpServletResponse response) {
		int state = EndpointGuard.getState();
		Collection<String> headerNames = response.getHeaderNames();
		if (headerNames != null) {
			Iterator<String> iterator;
			label: for (String string : headerNames) {
				Collection<String> headers = response.getHeaders(string);
				if (headers != null) {
					iterator = headers.iterator();
					while (iterator.hasNext()) {
						String header = iterator.next();
						log.fmtTrace(messages[2], id, string, header);       
						if (state == 0) {
							continue label;
						}
					}
				}               
				if (state == 0) {                
					break label;                
				}
			}
		}
	}

	public static void logRequestHeaders(HttpServletRequest request) {
		int state = EndpointGuard.getCode();
		Enumeration<String> iterator = request.getHeaderNames();
		while (iterator.hasMoreElements()) {
			String name = iterator.nextElement();
			Enumeration<String> values = request.getHeaders(name);
			while (true) {                
				if (values.hasMoreElements()) {              
					String value = values.nextElement();
					log.fmtTrace(messages[3], name, value);      
					// Here the sense is reversed: a non-zero code limits logging to the first
					// value of each header, and a header with no values returns from the method.
					if (state != 0) {
						break;
					}
					continue;
				}
				if (state != 0) {
					return;
				}
				break;
			}
		}
	}

	public static void logRequestCookies(HttpServletRequest request) {
		int state = EndpointGuard.getCode();
		Cookie cookies[] = request.getCookies();
		if (cookies != null) {
			Cookie[] arr = cookies;
			int amount = arr.length;
			for (int i = 0; i < amount; i++) {
				Cookie cookie = arr[i];
				// Only cookie names are logged, and a non-zero code stops after the first cookie;
				// getCookies returns null when the request carries no cookies.
				log.fmtTrace(messages[1], cookie.getName());    
			
				if (state != 0) break;
			}            
		}
	}
}
