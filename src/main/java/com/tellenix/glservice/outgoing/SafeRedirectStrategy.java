package com.tellenix.glservice.outgoing;

import java.net.URI;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class SafeRedirectStrategy extends DefaultRedirectStrategy {

	private static final String[] redirectableMethods;

	private static final String[] lookupNames;

	static {
		// The names are stored XOR-encoded in two blocks of parts, each later part preceded by its length
		final String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u000e';
		int key = 76;
		int offset = -1;
		boolean secondBlock = false;
		while (true) {
			offset++;
			if (offset + partLength > encodedLength) break;
			final char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int mask;
				switch (i % 7) {
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 48;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 77;
						break;
					case 4:
						mask = 100;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 78;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < encodedLength) {
				partLength = encoded.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			encoded = "";
			encodedLength = "".length();
			partLength = 3;
			key = 18;
			offset = -1;
		}
		lookupNames = decoded;
		redirectableMethods = new String[] {
				lookupNames[7],
				lookupNames[10],
				lookupNames[8],
				lookupNames[4],
				lookupNames[2]
		};
	}

	/**
	 * Whether the given method is one of the redirectable methods.
	 */
	protected boolean isRedirectable(final String method) {
		for (final String candidate : redirectableMethods) {
			// a method whose name is absent (hidden) matches none
			if (candidate != null && candidate.equalsIgnoreCase(method)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HttpUriRequest getRedirect(
			final HttpRequest request,
			final HttpResponse response,
			final HttpContext context) throws ProtocolException {
		final String method = request.getRequestLine().getMethod();
		final int status = response.getStatusLine().getStatusCode();
		if ((method.equalsIgnoreCase(lookupNames[1]) || method.equalsIgnoreCase(lookupNames[9])) && status == 302) {
			final URI uri = getLocationURI(request, response, context);
			if (request instanceof HttpEntityEnclosingRequest) {
				if (request.containsHeader(lookupNames[6])) {
					request.removeHeaders(lookupNames[3]);
				}
				if (request.containsHeader(lookupNames[0])) {
					request.removeHeaders(lookupNames[5]);
				}
			}
			return RequestBuilder.copy(request).setUri(uri).build();
		}

		return super.getRedirect(request, response, context);
	}

}
