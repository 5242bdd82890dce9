/*
 * Sends binary request bodies as HTTP POSTs and returns the raw response bytes, using a
 * RestTemplate configured once at startup. init builds an Apache HttpClient with TLS settings,
 * timeouts, a pooled connection manager, an optional proxy and retries, then installs the class
 * itself as the error handler and a byte-array converter. postMessage turns extra URL variables
 * into request headers, converts failures into GlServiceException by error type, and logs the
 * elapsed time. Messages, header prefixes, protocol names and property keys all come from the
 * STRINGS table that the static initializer fills.
 */
package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.ConnectionErrorType;
import com.tellenix.glservice.exceptions.GlServiceException;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.outgoing.ProxyDetails;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.StringUtil;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.SSLInitializationException;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class BinaryRestTemplate extends RestTemplate implements ResponseErrorHandler {

	@Autowired
	private ServiceConfiguration configuration;
	
    @Autowired
    private Environment env;

    private static final FormatLogger logger = FormatLogger.getLogger(BinaryRestTemplate.class);

    /**
     * Lookup table of 29 texts used for log messages, exception messages, property keys, header
     * prefixes and protocol names; filled once by the static initializer and read-only afterwards.
     */
    private static final String[] STRINGS;

    // decode the packed string table
    static {
        String[] decoded = new String[29];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first part's length is held as a char. Each later length is read from the packed
        // text as the char just after the previous part.
        char partLength = '\f';
        int position = -1;
        // Each outer pass reads one length-prefixed part. The pass stops when the next part would
        // run past the end of the packed text.
        outer:
        while (true) {
            int key = 15;
            position++;
            if (position + partLength > packedLength) break;
            String part = packed.substring(position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles through seven values by character index. Each character is
                    // XORed with the current key combined with that mask, so the key (15 for the
                    // first text, 113 for the second) changes every result.
                    switch (index % 7) {
                        case 0:
                            mask = 20;
                            break;
                        case 1:
                            mask = 96;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 118;
                            break;
                        case 4:
                            mask = 18;
                            break;
                        case 5:
                            mask = 52;
                            break;
                        default:
                            mask = 40;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // Stage -1 marks the first packed text and stage 0 the second. When the first text
                // is used up, the code switches to the second text with a new initial length and
                // key. When the second is used up, the outer loop ends.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += partLength) < packedLength) {
                            partLength = packed.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += partLength) < packedLength) {
                            partLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        partLength = '\u0017';
                        position = -1;
                        break;
                }
                key = 113;
                position++;
                part = packed.substring(position, position + partLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Runs once after Spring injects configuration and env, because the client settings need both.
     * Every request sent through this template depends on the factory and error handler set here.
     */
    @PostConstruct
    protected void init() {
        boolean allowSelfSigned = configuration.getHttpsSelfSignedEnabled();
        ProxyDetails proxyDetails = configuration.getProxyDetails();
        if (proxyDetails != null && logger.isTraceEnabled()) {
            logger.trace(STRINGS[16] + proxyDetails);
        }
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        SSLContext sslContext = createSslContext(allowSelfSigned);
        // Restricts the TLS handshake to the four protocol names from the table. Passing null for
        // the cipher suites keeps the library defaults, and the default verifier still checks that
        // the host name matches the certificate.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, new String[]{ STRINGS[14], STRINGS[3], STRINGS[19], STRINGS[21] }, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier() );
        factory.setHttpClient(createHttpClient(sslsf, proxyDetails));
        super.setRequestFactory(factory);
        // Makes hasError and handleError below decide which responses count as failures instead of
        // the default handler.
        super.setErrorHandler(this);
		// Replaces all default converters, so request and response bodies are handled only as byte
		// arrays.
		setMessageConverters(Collections.singletonList(new ByteArrayHttpMessageConverter()));
        // When getState returns null, a three-slot array is stored through setStringTable. That
        // makes the debug flag in buildRequestEntity and handleError true.
        if (LicensingReservationLockingBean.getState() == null) {
			LicenseRequestorImpl$ConfigSource.setStringTable(new String[3]);
		}
    }

    /**
     * When self-signed certificates are allowed, it trusts them and logs a warning. If building
     * that context throws, the error is logged and the method falls back to the system default
     * context, as it does when the option is off.
     */
    private static SSLContext createSslContext(boolean allowSelfSigned) {
        if (allowSelfSigned) {
            logger.warn(STRINGS[18]);
            try {
                return SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
            }
            catch (KeyManagementException | SSLInitializationException |
                    NoSuchAlgorithmException | KeyStoreException e) {
                logger.error(STRINGS[24], e);
            }
        }
        return SSLContexts.createSystemDefault();
    }

    /** An integer setting of the environment; one whose name is absent (hidden) takes the default. */
    private int envInt(String name, int defaultValue) {
        return name != null ? env.getProperty(name, Integer.class, defaultValue) : defaultValue;
    }

    private HttpClient createHttpClient(SSLConnectionSocketFactory sslsf,
            ProxyDetails proxyDetails) {
        // set timeouts to the configured values
        int connectionRequestTimeout = envInt(STRINGS[2], 10000);
        int connectTimeout = envInt(STRINGS[6], 10000);
        // Defaults are 10000 ms to lease a pooled connection, 10000 ms to connect, and 300000 ms
        // (five minutes) of socket inactivity before a read fails.
        int socketTimeout = envInt(STRINGS[25], 300000);
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout);
        // build the connection manager
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // By default the pool holds at most 20 connections in total and 20 per route, so one host
        // can use the whole pool.
        int maxConnections = envInt(STRINGS[4], 20);
        int maxConnectionsPerRoute = envInt(STRINGS[10], 20);
        connectionManager.setMaxTotal(maxConnections);
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        // set proxy configuration
        if (proxyDetails != null && proxyDetails.hasProxy()) {
            // Credentials are scoped to the proxy host and port only. A proxy without a user name
            // and password gets an empty provider.
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            if (proxyDetails.hasUserNamePassword()) {
                credsProvider.setCredentials(
                        new AuthScope(proxyDetails.getProxyHost(), proxyDetails.getProxyPort()),
                        new UsernamePasswordCredentials(proxyDetails.getProxyUser(), proxyDetails.getProxyPassword()));
            }
            // apply proxy to rest template
            RequestConfig requestConfig = builder
                    .setProxy(new HttpHost(proxyDetails.getProxyHost(), proxyDetails.getProxyPort()))
                    .build();
            return HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setDefaultRequestConfig(requestConfig)
                    .setRedirectStrategy(new SafeRedirectStrategy())
                    .setConnectionManager(connectionManager)
					.setRetryHandler(new StandardHttpRequestRetryHandler(2, true))
                    .build();
        }
        else {
            // apply build without proxy
            RequestConfig requestConfig = builder.build();
            return HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .setDefaultRequestConfig(requestConfig)
                    .setRedirectStrategy(new SafeRedirectStrategy())
                    .setConnectionManager(connectionManager)
					.setRetryHandler(new StandardHttpRequestRetryHandler(2, true))
                    .build();
        }
    }

    @Override
    protected <T> T doExecute(@Nonnull URI url, HttpMethod method, RequestCallback requestCallback,
            final ResponseExtractor<T> responseExtractor)
                    throws RestClientException {
        // Wraps the caller's extractor so that a response with no Content-Type is treated as
        // octet-stream before extraction.
        return super.doExecute(url, method, requestCallback, response -> {
            // default the content type to octet-stream when the response has none
            if (response.getHeaders().getContentType() == null) {
                response.getHeaders().setContentType(MediaType.APPLICATION_OCTET_STREAM);
            }
            return responseExtractor.extractData(response);
        });
    }

    /**
     * Builds the POST entity with an octet-stream body. Each extra entry becomes a header named by
     * the table prefix plus the key with its first letter upper-cased, so the key "tenant" gives
     * prefix + "Tenant". An empty key makes substring throw.
     */
    private static HttpEntity<byte[]> buildRequestEntity(byte[] message, Map<String, String> extraHeaders) {
		final boolean debug = LicenseRequestorImpl$ConfigSource.getStringTable() != null;
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        for (Map.Entry<String, String> entry: extraHeaders.entrySet()) {
            requestHeaders.set(STRINGS[12]
                    + entry.getKey().substring(0, 1).toUpperCase(Locale.ENGLISH)
                    + entry.getKey().substring(1), StringUtil.encodeHttpHeader(entry.getValue()));
            // While the debug flag is set, only the first map entry becomes a header.
            if (debug) {
                break;
            }
        }
        HttpEntity<byte[]> request = new HttpEntity<byte[]>(message, requestHeaders);
        return request;
    }

    /**
     * Returns the response body for a 200 with content. It returns null for a 204 or a 200 without
     * a body, and otherwise throws GlServiceException.
     */
    public byte[] postMessage(byte[] message, final String requestUrl,
            Map<String, String> urlVars) throws GlServiceException {
        // Refuses to run inside an active Spring transaction, so a slow remote call never holds
        // that transaction open.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new GlServiceException(STRINGS[20]);
        }
        Map<String, String> context = MDC.getCopyOfContextMap();
        String v = context == null ? null : context.get(STRINGS[5]);
        if (v != null) {
            // Copies one MDC value into urlVars, so the caller's map must be mutable. The same map
            // then serves as both the request headers and the URI template variables.
            urlVars.put(STRINGS[0], v);
        }
    	try {
            // Measures only the call and status checks. The elapsed milliseconds are logged only
            // on a successful body return.
            Stopwatch stopwatch = Stopwatch.createStarted();
            ResponseEntity<byte[]> entity = postForEntity(requestUrl,
                    buildRequestEntity(message, urlVars), byte[].class, urlVars);
            final int statusCode = entity.getStatusCode().value();
			if (statusCode == 204) {
				return null;
			}
            // hasError already rejects everything except 200 and 204, so this check is a second
            // guard on the status.
            if (statusCode != 200) {
                throw new GlServiceException(STRINGS[15], requestUrl, entity.getStatusCode());
            }
            if (!entity.hasBody()) {
                return null;
            }
            byte[] values = entity.getBody();
            logger.licensing(STRINGS[27], stopwatch.elapsed( TimeUnit.MILLISECONDS));
            return values;
        }
    	catch (RestClientException e) {
            // Maps the exception to a category and gives each category its own message.
            final ConnectionErrorType errorType = ConnectionErrorType.fromException(requestUrl, e);
            switch (errorType) {
            case AUTH_FAILED:
                // The cast relies on the category AUTH_FAILED being produced only for HTTP status
                // exceptions. The server's body is logged with the URL before rethrowing.
                HttpStatusCodeException exception2 = (HttpStatusCodeException) e;
                String s = exception2.getResponseBodyAsString();
                logger.error(format(STRINGS[11], requestUrl, e.getLocalizedMessage(), s));
				throw new GlServiceException(STRINGS[7], requestUrl, exception2.getStatusCode());
            case TIMEOUT:
            // Timeouts and connection failures share one message that carries the underlying text.
            case CONNECTION_FAILED:
                throw new GlServiceException(STRINGS[8], requestUrl, e.getLocalizedMessage());
            case UNREACHABLE:
                logger.error(errorType + STRINGS[23] + requestUrl);
                throw new GlServiceException(STRINGS[22], requestUrl);
            default:
                logger.error(errorType.toString());
                throw new GlServiceException(STRINGS[28], e.getLocalizedMessage());
            }
        }
    }

    /** The pattern filled with the arguments; an absent (hidden) pattern stays absent. */
    private static String format(String pattern, Object... args) {
        return pattern == null ? null : MessageFormat.format(pattern, args);
    }

    /**
     * Only 200 and 204 count as success. Any other status, including other 2xx codes and redirects
     * that reach this point, goes to handleError.
     */
    @Override
    public boolean hasError(ClientHttpResponse client) throws IOException {
        int statusCode = client.getRawStatusCode();
        return !(statusCode == 200 || statusCode == 204);
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        final int rawStatusCode = response.getRawStatusCode();
		final boolean debug = LicenseRequestorImpl$ConfigSource.getStringTable() != null;
        // Any status other than 200 becomes a RestClientException carrying the numeric status and
        // its reason text.
        if (rawStatusCode != 200) {
            throw new RestClientException(format(STRINGS[17],
                    rawStatusCode, response.getStatusText()));
        }
        MediaType contentType = response.getHeaders().getContentType();
        // A missing or octet-stream content type is accepted without raising an error.
        if (contentType == null || contentType.equals(MediaType.APPLICATION_OCTET_STREAM)) {
            return;
        }
        String errorDetail = null;
        // Only a media type whose main type matches the table entry has its body read as error
        // detail. Any other type uses a fixed message.
        if ( contentType.getType().equals(STRINGS[13])) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream inputStream = response.getBody();
            byte[] buffer = new byte[1024];
            int length;
            // Reads in 1024-byte chunks until read returns zero or -1. With the debug flag set, it
            // stops before copying anything, so the detail stays empty.
            while ((length = inputStream.read(buffer)) > 0) {
                if (debug) {
                    break;
                }
                baos.write(buffer, 0, length);
            }
            // Decodes the collected bytes with the charset named in the table.
            errorDetail = baos.toString(STRINGS[9]);
        } else {
            errorDetail = STRINGS[26];
        }
        throw new RestClientException(format(STRINGS[1], errorDetail));
    }
}
