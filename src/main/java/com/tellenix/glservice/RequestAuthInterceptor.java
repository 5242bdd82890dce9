package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MimeTypes;
import com.tellenix.glservice.endpoints.api.ApiRuntimeException;
import com.tellenix.glservice.endpoints.HeaderLogger;
import com.tellenix.glservice.endpoints.EndpointGuard;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.security.OtpLookup;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.operations.UnrecognizedInstanceMXBean;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.FeatureToggle;
import com.tellenix.glservice.endpoints.api.jwt.TokenIssuer;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Bucket4j;
import io.github.bucket4j.Refill;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Performs general authentication checks for every request before it hits the controller.
 */
public class RequestAuthInterceptor implements HandlerInterceptor, UnrecognizedInstanceMXBean {
	/**
	 * Logger for this instance.
	 */
	private static final FormatLogger LOGGER = FormatLogger.getLogger(RequestAuthInterceptor.class);
	
	private static final String allowedOrigin;
	
	/** Entries of the message table kept as constants. */
	private static final String messageEntry15;

	private static final String messageEntry6;
	
	private static final String messageEntry19;
	
	/** Indicates whether the request headers should be dumped to the trace log. */
	private static final boolean dumpRequestHeaders;
	
	/** Indicates whether the request cookies should be dumped to the trace log. */
	private static final boolean dumpRequestCookies;
	
	/** The maximum number of unresolved instance IDs that are remembered. */
	private static final int MAX_PENDING_INSTANCES = 100;
	
	/** Tracks instance IDs for which no instance was found so repeated requests can immediately be rejected. */
	private final ConcurrentSkipListSet<String> instanceIds = new ConcurrentSkipListSet<String>();
	
	/**
	 * Property management bean.
	 */
	@Autowired private Environment env;
	
	/** Looks up server instances. */
	private DbService dbService;
		
	/** Validates the supplied token. */
	private TokenIssuer jwtAuthenticator;
	
	/** Extra configuration options we hold */
	private ServerConfiguration authConfiguration;
	
	/**
	 * If specified, return this instance for all requests. If omitted, means a multi-instance server.
	 */
	private CapaCaller singleInstanceSource;
	
	/** If present and enabled, used to see if OTP are alive and accurate. */
	private OtpLookup otpMapper;

	@Resource(name = "glsrequest")
	private GlsRequest requestBean;

	/** May be {@code null} if no rate limit was configured. */
	private Bucket rateLimitBucket = null;

	/** Encoded message table. */
	private static final String[] messages;
	
	static {
		String[] decoded = new String[40];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char partLength = '\f';
		int position = -1;
		int mask = 31;
		boolean lastPart = false;
		if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
		while (true) {
			position++;
			char[] value = packed.substring(position, position + partLength).toCharArray();
			for (int m = 0; m < value.length; m++) {
				int key;
				switch (m % 7) {
					case 0:
						key = 16;
						break;
					case 1:
						key = 71;
						break;
					case 2:
						key = 63;
						break;
					case 3:
						key = 36;
						break;
					case 4:
						key = 88;
						break;
					case 5:
						key = 67;
						break;
					default:
						key = 98;
						break;
				}
				value[m] = (char) (value[m] ^ (mask ^ key));
			}
			decoded[count++] = new String(value).intern();
			position += partLength;
			if (position < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// the second block has its own first length and mask
			packed = "";
			packedLength = ""
					.length();
			partLength = '\u0004';
			position = -1;
			mask = 50;
			lastPart = true;
		}
		messages = decoded;
		messageEntry19 = messages[19];
		messageEntry6 = messages[6];
		messageEntry15 = messages[15];
		allowedOrigin = System.getenv(messages[33]);
		dumpRequestHeaders = Boolean.getBoolean(messages[1]);
		dumpRequestCookies = Boolean.getBoolean(messages[22]);
	}

	
	@Autowired
	protected void setDbService(final DbService value) {
		dbService = value;
	}

	@Autowired
	protected void setJwt(final TokenIssuer value) {
		jwtAuthenticator = value;
	}
	
	@Autowired
	protected void setConfiguration(final ServerConfiguration value) {
		authConfiguration = value;
	}
	
	/** Sets a request attribute; one whose name is absent (hidden) is not set. */
	private static void setAttribute(final HttpServletRequest request, final String name, final Object value) {
		if (!name.isEmpty()) {
			request.setAttribute(name, value);
		}
	}

	@Autowired(required=false)
	protected void setSsInstance(final CapaCaller value) {
		singleInstanceSource = value;
	}
	
	@Autowired(required=false)
	protected void setOtpMapper(final OtpLookup value) {
		otpMapper = value;
	}
	
	@EventListener({ContextRefreshedEvent.class})
	public void init() {
		// get the max request limit to construct the rate limit bucket. The bucket holds 130% of that
		// limit so bursts can be absorbed, and it is refilled smoothly by the limit every second.
		final int rateLimit = env.getProperty(messages[4], Integer.class, 0);
		
		if (rateLimit > 0 && rateLimitBucket == null) {
			final Bandwidth limit = Bandwidth.classic(130l * rateLimit / 100l, Refill.smooth(rateLimit, Duration.ofSeconds(1)));
			rateLimitBucket = Bucket4j.builder().addLimit(limit).build();
		}
	}
	
	/**
	 * Determines if the specified cookie was supplied with the request and returns the value we stored in it.
	 * @param request incoming servlet request (may not be null)
	 * @return {@code String} holding the JWT we stored in the cookie, or {@code null} if not present
	 */
	private String findAuthCookieValue(final HttpServletRequest request) {
		final Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {
			for (final Cookie crumb: cookies) {
				if (LOGGER.isDebugEnabled()) {
					// the cookie value may hold a token, so it is not written to the log
					LOGGER.fmtDebug(messages[7], crumb.getComment(), crumb.getDomain(), crumb.getName(), crumb.getPath(), crumb.getSecure(), crumb.getValue() == null ? null : "<redacted>", crumb.isHttpOnly());
				}
				
				if (messages[0].equals(crumb.getName())) {
					return crumb.getValue();
				}
			}
		}
		
		return null;
	}

	/**
	 * Verifies the inbound request's provided information to determine whether they are allowed to access the
	 * resource.
	 * @param request the request being made 
	 * @param instance the server instance scoped to the URI (or {@code null} if none was specified by the URI template)
	 * @param deprecated {@code true} if the invoked controller API is a deprecated API
	 * @param idempotent {@code true} if the invoked controller API is idempotent
	 * @param asyncResponse {@code true} if the invoked controller API produces an asynchronous response ID
	 * @throws FlxException if the request is not allowed
	 */
	private void authorizeRequest(final HttpServletRequest request, final GlsServerInstance instance, final boolean deprecated, final boolean idempotent, final boolean asyncResponse) throws FlxException {
		final String authHeader = request.getHeader(messages[10]);

		// dump all details if enabled via system property
		if (dumpRequestHeaders && LOGGER.isTraceEnabled()) {
			HeaderLogger.logRequestHeaders(request);
		}
		
		if (dumpRequestCookies && LOGGER.isTraceEnabled()) {
			HeaderLogger.logRequestCookies(request);
		}

		// authorizing via JWT header
		String jwt;
		String jwtSecret;
		
		if (authHeader == null || authHeader.isEmpty()) {
			// check for the authorization cookie if not present in the header
			if (authConfiguration.isCookieAuthEnabled(instance)) {
				jwt = findAuthCookieValue(request);

				if (jwt == null) {
					jwtSecret = null;
				} else {
					// a cookie-stored JWT must come with an extra header value
					jwtSecret = request.getHeader(messages[23]);
					
					if (jwtSecret == null) {
						LOGGER.fmtError(messages[5], request.getRemoteAddr());
						jwt = null;
					}
				}
			} else {
				jwt = null;
				jwtSecret = null;
			}
		} else if (authHeader.startsWith(messages[9])) {
			jwt = authHeader.substring(7);
			jwtSecret = null;
		} else {
			throw new BadCredentialsException(messages[3]);
		}
		
		if (deprecated) {
			if (jwt == null) {
				if (authConfiguration.isDeprecatedTokenMode()) {
					throw new ApiRuntimeException(messages[14], request.getRequestURI());
				}
			} else if (!authConfiguration.isDeprecatedTokenMode()) {
				throw new ApiRuntimeException(messages[2], request.getRequestURI());
			} else if (!authConfiguration.isInsecureAccessAllowed()) {
				// if insecure access is not allowed, enforce secure request
				if (!EndpointGuard.isSecureRequest(request)) { // NOPMD if collapse - logically not the same
					throw new ApiRuntimeException(messages[20], request.getRequestURI());
				}
			}

			// token will be validated later
		} else {
			if (jwt != null) {
				if (!authConfiguration.isTokenAuthEnabled()) {
					throw new ApiRuntimeException(messages[24], request.getRequestURI());
				} else if (!authConfiguration.isInsecureAccessAllowed() && !EndpointGuard.isSecureRequest(request)) {
					throw new ApiRuntimeException(messages[28], request.getRequestURI());
				}
			} else if (idempotent && otpMapper != null && otpMapper.isEnabled()) {
				LOGGER.trace(messages[34]);
				
				// check the user's One Time Password to see if it matches
				final String otPasskey = request.getHeader(messages[32]);
				
				if (otPasskey != null) {
					if (otPasskey.length() != 6) { // NOPMD if possible
						throw new ApiRuntimeException(messages[36] + otPasskey);
					}

					final Set<String> secrets = otpMapper.authenticate(otPasskey);
					
					if (secrets.isEmpty()) {
						// definitely NOT OK - refuse access
						throw new ApiRuntimeException(messages[12], request.getRequestURI());
					}

					SecurityHelper.attachDetails(request, instance, secrets, messages[25]);
					return;
				}

				if (asyncResponse) {
					throw new ApiRuntimeException(messages[30]);
				}
			}

			// if enabled, token will be validated later
		}
			
		jwtAuthenticator.setTokenCookies(request, instance, jwt, jwtSecret);
	}
	
	/**
	 * Perform initial checks on the request and throws immediate denial if anything is suspicious.
	 */
	@Override
	public boolean preHandle(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final Object handler) throws FlxException {
		if (allowedOrigin != null && FeatureToggle.ENABLE_X_ORIGIN.isEnabled()) {
			response.setHeader(messages[18], allowedOrigin);
		}
		
		LogContext.reset();
		
		// If the controller API supports binary, the request bean has to capture the request. The MIME types are looked up
		// from the @EndpointSemantics annotation; if there is none, a non-binary MIME type is assumed. The results are passed
		// on using request attributes.
		boolean requestBinary = false;
		boolean responseBinary = false;
		boolean deprecated = false;
		boolean idempotent = false;
		boolean asyncResponse = false;

		if (handler instanceof HandlerMethod) {
			final EndpointSemantics annotation = ((HandlerMethod) handler).getMethod().getAnnotation(EndpointSemantics.class);

			if (annotation != null) {
				requestBinary = annotation.requestMimeType() == MimeTypes.MIME_BINARY_PROTOCOL;
				responseBinary = annotation.responseMimeType() == MimeTypes.MIME_BINARY_PROTOCOL;
				deprecated = annotation.deprecated();
				idempotent = annotation.idempotent();
				asyncResponse = annotation.asyncResponse();
			}
		}

		if (responseBinary) {
			setAttribute(request, messages[35], true);
		}
		
		setAttribute(request, messages[29], deprecated);
		setAttribute(request, messages[27], idempotent);

		// if enabled, return error immediately if we exceed the request rate
		if (rateLimitBucket != null && !rateLimitBucket.tryConsume(1l)) {
			LOGGER.fmtError(messages[11]);
			response.setContentLength(0);
			response.setContentType(messages[16]);
			
			// we are informing the client to back off for a while
			response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
			
			// returning false indicates to the Spring MVC skeleton machinery that the request has been fully handled
			return false;
		}

		// determine whether the URI specified an instance ID so we can scope the DB search
		@SuppressWarnings("unchecked")
		final Map<String, String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
		
		if (pathVariables != null) {
			String instanceId = pathVariables.get(messages[37]);
			
			if (instanceId != null) {
				// if we already determined this ID is bad, immediately nack the request to avoid hitting the database again
				if (instanceIds.contains(instanceId)) {
					LOGGER.fmtInfo(messages[26], instanceId);
					throw new ResourceNotFoundException(messages[21], instanceId);
				}
				
				// if empty, use the single instance ID when one is configured
				if (singleInstanceSource != null && "".equals(instanceId)) {
					instanceId = singleInstanceSource.getSingleInstanceId();
					
					if (instanceId == null) { // if no single instance ID is available, return a 503
						response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
						return false;
					}
					
					// point the URI variable at our discovered instance ID
					pathVariables.put(messages[31], instanceId);
				}
				
				GlsServerInstance instance = null;

				// acquire the server instance and attach its details to the request
				try {
					instance = dbService.findServerInstance(instanceId);
				} catch (final RuntimeException e) { // catch all, as the initial query may put us into a weird state
					LOGGER.fmtError(messages[39], instanceId, ExceptionUtil.toString(e));
					
					// the database is treated as unavailable
					response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
					return false;
				}

				if (instance != null) {
					LogContext.setInstance(instance);
					authorizeRequest(request, instance, deprecated, idempotent, asyncResponse);
					setAttribute(request, messages[8], instance);
				} else {
					// The request pointed to a non-existent instance. We make note of the instance ID so repeated requests
					// are rejected without a database lookup; the number of remembered IDs is capped to bound memory use.
					if (instanceIds.size() < MAX_PENDING_INSTANCES) {
						instanceIds.add(instanceId);
					}
					
					LOGGER.fmtError(messages[17], instanceId);
					throw new ResourceNotFoundException(messages[13], instanceId);
				}
			} else {
				authorizeRequest(request, null, deprecated, idempotent, asyncResponse);
			}
		} else { // no URI template variables
			authorizeRequest(request, null, deprecated, idempotent, asyncResponse);
		}

		// if incoming request uses binary, we need to set the current request bean to record the streams and such
		if (requestBinary && request.getMethod().equalsIgnoreCase(messages[38])) {
			requestBean.parseRequest(request);
		}
		
		return true;
	}
	
	@Override
	public String[] getUnrecognizedInstances() {
		return instanceIds.toArray(new String[instanceIds.size()]);
	}
	
	@Override
	public void clear() {
		instanceIds.clear();
	}
}
