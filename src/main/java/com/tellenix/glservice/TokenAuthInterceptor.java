/*
 * Intercepts each request before its handler runs. It reads the handler method's EndpointSemantics
 * annotation to learn whether a token or one-time password is needed and whether bodies are
 * binary, applies an optional token-bucket rate limit, maps the instance id path variable to a
 * stored instance, and then authenticates the caller. The token comes from a header or, when the
 * instance needs one, from a cookie plus a second header. Ids that match no instance are
 * remembered, up to 100, and later requests for them are refused before any lookup; the MXBean
 * methods expose and clear that set. Literal strings come from a table built at class load and
 * decoded lazily by decrypt.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MessageProtocol;
import com.tellenix.glservice.endpoints.RequestChecker;
import com.tellenix.glservice.endpoints.HeaderLogger;
import com.tellenix.glservice.endpoints.api.ApiException;
import com.tellenix.glservice.endpoints.api.jwt.Authenticator;
import com.tellenix.glservice.exceptions.UnrecognizedInstanceException;
import com.tellenix.glservice.interfaces.KeyService;
import com.tellenix.glservice.interfaces.OtpMapper;
import com.tellenix.glservice.interfaces.ServerConfiguration;
import com.tellenix.glservice.interfaces.SsInstanceService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FeatureFlag;
import com.tellenix.lm.FlxException;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Bucket4j;
import io.github.bucket4j.Refill;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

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
 * Request interceptor which rate-limits requests, resolves the instance of
 * the request and authenticates the caller.
 *
 */
public class TokenAuthInterceptor implements HandlerInterceptor, UnrecognizedInstanceMXBean {

    // Encoded string table and the cache of the decoded strings
    private static final String[] encodedStrings;
    /**
     * Parallel to encodedStrings and of the same length, 40; a null slot means that string has not
     * been decoded yet.
     */
    private static final String[] decodedStrings;

    static {
        // Each chunk is unmasked with its block's seed and stored in order. The character right
        // after a chunk gives the next chunk's length. When the first block runs out, a second
        // block with its own starting length and seed is read, and the loop ends when that one
        // runs out.
        String[] strings = new String[40];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 45;
        int position = -1;
        int seed = 105;
        boolean lastBlock = false;
        // Each chunk is preceded by its length; a second block follows the first one
        while (true) {
            position++;
            // position starts at -1 and is bumped before each read, so the first chunk spans
            // 0..44, its length character sits at 45, and the increment skips it so the next chunk
            // starts at 46.
            String chunk = data.substring(position, position + chunkLength);
            strings[count++] = unmask(chunk, seed);
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
            } else if (lastBlock) {
                break;
            } else {
                data = "";
                dataLength = data.length();
                chunkLength = 10;
                position = -1;
                seed = 19;
                lastBlock = true;
            }
        }
        // Static initializers run in text order, so this table must be filled before the decrypt
        // calls in the field initializers below.
        encodedStrings = strings;
        decodedStrings = new String[40];
    }

    private static final FormatLogger log = FormatLogger.getLogger(TokenAuthInterceptor.class);

    /**
     * Resolved once at class load; this works only because the static block above has already
     * filled the string table.
     */
    @SuppressWarnings("java:S2068") // the password access data here
    private static final String authHeaderName = decrypt(-4980, 25215);

    private static final String otpHeaderName = decrypt(-4968, 21784);

    @SuppressWarnings("java:S2068") // the password access data here
    private static final String bearerPrefix = decrypt(-4964, 16660);
    /**
     * Null when the environment variable is unset, in which case preHandle sets no origin header.
     */
    private static final String allowedOrigin = System.getenv(decrypt(-4985, 8132));

    /**
     * Boolean.getBoolean reads a JVM system property and is true only when it equals "true",
     * ignoring case, so both flags default to off.
     */
    private static final boolean logRequestHeaders = Boolean.getBoolean(decrypt(-4931, 24435));
    private static final boolean logResponseHeaders = Boolean.getBoolean(decrypt(-4966, -4466));

    /**
     * Caps how many unrecognized ids are remembered, so a stream of bogus ids cannot grow the set
     * without bound.
     */
    private static final int maxActiveInstances = 100;
    
    /**
     * A concurrent set, because request threads add to it while management calls read or clear it;
     * it keeps ids in sorted order.
     */
    private final ConcurrentSkipListSet <String>activeInstanceIds = new ConcurrentSkipListSet<>();
    @Autowired
    private Environment env;
    /**
     * The setters below are injected; the optional ones can stay null, and that turns their
     * features off.
     */
    private KeyService dbService;
    private Authenticator jwt;
    private ServerConfiguration configuration;
    private SsInstanceService ssInstance;
    private OtpMapper otpMapper;
    /**
     * Receives the request body when an endpoint expects a binary body.
     */
    @Resource(name = "glsrequest")
    private GlsRequest requestBean;

    @Autowired
    protected void setDbService(KeyService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    protected void setJwt(Authenticator jwt) {
        this.jwt = jwt;
    }

    @Autowired
    protected void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * When null, an empty instance id path variable is not replaced by a supplied id.
     */
    @Autowired(required = false)
    protected void setSsInstance(SsInstanceService ssInstance) {
        this.ssInstance = ssInstance;
    }

    /**
     * When null, the OTP branch of authenticate is skipped.
     */
    @Autowired(required = false)
    protected void setOtpMapper(OtpMapper otpMapper) {
        this.otpMapper = otpMapper;
    }

    /**
     * Null means no rate limit; init sets it at most once.
     */
    private Bucket rateLimiter = null;

    /**
     * Runs on every context refresh. A missing property or a value of 0 or below leaves the
     * limiter off, and the null check stops a later refresh from replacing the bucket and
     * resetting its count.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        int rateLimit = env.getProperty(decrypt(-4936, -30417), Integer.class, 0);
        if (rateLimit <= 0) {
            // No rate limiter.
            return;
        }
        if (rateLimiter != null){
            // Suppress double initialization
            return;
        }
        // Capacity is 30% above the per-second rate, which allows short bursts. For example, rate
        // 50 gives a capacity of 50*130/100 = 65 tokens, refilled smoothly at 50 per second. Long
        // arithmetic avoids int overflow for large rates.
        Bandwidth limit = Bandwidth.classic(rateLimit * 130L / 100L, Refill.smooth(rateLimit, Duration.ofSeconds(1)));
        rateLimiter = Bucket4j.builder().addLimit(limit).build();
    }

    /**
     * Returns the value of the first cookie whose name matches the table string, or null when none
     * matches or the request carries no cookies, since getCookies returns null then.
     */
    private String findAuthCookie(HttpServletRequest request){
        String[] verbs = UnsupportedVerbFilter.getVerbs();
        Cookie[] cookies = request.getCookies();
        if (cookies != null){
            for (Cookie cookie : cookies){
                if(log.isDebugEnabled()){
                    // The cookie value may carry the access token, so it is not logged
                    log.fmtDebug(decrypt(-4977, 18944), 
                        cookie.getComment(), 
                        cookie.getDomain(), 
                        cookie.getName(), 
                        cookie.getPath(),
                        cookie.getSecure(), 
                        "****", 
                        cookie.isHttpOnly());
                }
                if(decrypt(-4982, 1037).equals(cookie.getName())){
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * req is the endpoint's token requirement, and instance may be null when the path has no
     * instance id. The method either throws, returns early after a successful OTP, or hands the
     * token, possibly null, to jwt.authenticate.
     */
    private void authenticate(HttpServletRequest request, GlsServerInstance instance, boolean req, boolean otpRequired, boolean otpMandatory) throws FlxException {
        String[] verbs = UnsupportedVerbFilter.getVerbs();
        // There may be no instance_id path variable
        // There may be no bearer token in the header
        String headerValue = request.getHeader(decrypt(-4986, -16960));
        if (logRequestHeaders && log.isTraceEnabled()){
            HeaderLogger.logRequest(request);
        }
        if (logResponseHeaders && log.isTraceEnabled()){
            HeaderLogger.logResponse(request);
        }

        String token = null;
        String xRequestedWith = null;
        // A non-empty header must start with the table prefix or the request fails at once. An
        // empty header counts as absent and falls through to the cookie path.
        if (headerValue != null && !headerValue.isEmpty()) {
            if (headerValue.startsWith(decrypt(-4992, -8118))) {
                // Keeps everything after the first seven characters as the token.
                token = headerValue.substring(7);
            } else {
                throw new BadCredentialsException(decrypt(-4987, 23348));
            }
        }else if(configuration.isTokenRequired(instance)){
            //The token may be in a cookie
            token = findAuthCookie(request);
            if (token != null){
                xRequestedWith = request.getHeader(decrypt(-4935, 14109));
                if (xRequestedWith == null){
                    log.fmtError(decrypt(-4975, -1190), 
                        request.getRemoteAddr());
                    token = null;
                }
            }
        }

        // With a required token, a missing one is rejected only while tokens are enabled; with
        // tokens disabled, it passes on as null. A present token is rejected when tokens are
        // disabled, and otherwise it must pass RequestChecker unless that check is turned off.
        if (req) {
            // The container requires a token
            if (token == null) {
                if (configuration.isTokenEnabled())
                    throw new ApiException(decrypt(-4984, -3564), request.getRequestURI());
            } else if (!configuration.isTokenEnabled()) {
                throw new ApiException(decrypt(-4983, -19410), request.getRequestURI());
            } else if (!configuration.isRequestCheckDisabled() && !RequestChecker.check(request)) {
                throw new ApiException(decrypt(-4965, 19410), request.getRequestURI());
            }
        }

        // No token required
        else if (token != null) {
            // Validate it if present
            if (!configuration.isOptionalTokenAllowed()) {
                throw new ApiException(decrypt(-4988, -31968), request.getRequestURI());
            }
            if (!configuration.isRequestCheckDisabled() && !RequestChecker.check(request)) {
                throw new ApiException(decrypt(-4961, 2913), request.getRequestURI());
            }
        }

        // Check the one-time password
        else if (otpRequired && otpMapper != null && otpMapper.isEnabled()){

            log.trace(decrypt(-4972, 27956));

            // If the OTP is enabled
            String otp = request.getHeader(decrypt(-4969, 32532));
        
            // The OTP may be present or perhaps missing
            if (otp != null) {

                // If OTP is enabled and present, validate it 
                if (otp.length() != 6){
                    throw new ApiException(decrypt(-4989, -16234)+otp);
                }

                // An OTP that maps to no user is rejected.
                Set<String> users = otpMapper.mapOtp(otp);

                if(users.isEmpty()){
                    throw new ApiException(decrypt(-4929, 19419), request.getRequestURI());
                }

                // A valid OTP records the event and returns, so jwt.authenticate is not called for
                // this request.
                AuthEventRecorder.record(request, instance, users, decrypt(-4963, -27428));
                return;

            } else {

                // A missing OTP fails only when it is mandatory. Otherwise control reaches
                // jwt.authenticate with a null token.
                if(otpMandatory){
                    // OTP was not found and it is MANDATORY
                    throw new ApiException(decrypt(-4973, -18625));
                }

                // If OTP is not present, there is NO OTP for validation. That's OK.
            }
        }

        // Every path that neither threw nor returned ends here, including ones where token is
        // null.
        jwt.authenticate(request, instance, token, xRequestedWith);
    }

    /**
     * This method provides the interface to the HandlerInterceptor.
     *
     * @param request The HttpServletRequest from the container
     * @param response The HttpServletResponse from the container
     * @param handler The Object representing the endpoint; its EndpointSemantics
     *                annotation tells how the request is secured
     * @return true if the request may be handled, false if it was rejected
     * @throws FlxException Thrown if the caller can not be authenticated
     */
    @Override
    public boolean preHandle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Object handler) throws FlxException {

        String[] verbs = UnsupportedVerbFilter.getVerbs();
        // The origin header is sent only when the environment variable is set and the feature flag
        // is on.
        if(allowedOrigin != null){
            if(FeatureFlag.ENABLE_X_ORIGIN.isEnabled())
                response.setHeader(decrypt(-4967, 9317),  allowedOrigin);
        }

        // Clears diagnostic context left by an earlier request on this pooled thread, so its
        // values do not appear in this request's log lines.
        CompositeMDC.clear();

        boolean binaryExpected = false;
        boolean binaryResponse = false;
        boolean tokenSecured = false;
        boolean otpSecured = false;
        boolean otpMandatory = false;

        // A handler that is not a HandlerMethod, or a method without the annotation, keeps every
        // flag false: no token, no OTP, no binary body.
        if(handler instanceof HandlerMethod){
            HandlerMethod method = (HandlerMethod)handler;
            EndpointSemantics semantics = method.getMethod().getAnnotation(EndpointSemantics.class);
            if(semantics != null){
                binaryExpected = semantics.expected() == MessageProtocol.MIME_BINARY_PROTOCOL;
                binaryResponse = semantics.produces() == MessageProtocol.MIME_BINARY_PROTOCOL;
                tokenSecured = semantics.tokenSecured();
                otpSecured = semantics.otpSecured();
                otpMandatory = semantics.otpMandatory();
            }
        }

        if (binaryResponse){
            // The binary attribute is set only when true. The two security flags are always set,
            // so later code can read them on every request.
            request.setAttribute(decrypt(-4971, 95), Boolean.TRUE);
        }

        request.setAttribute(decrypt(-4990, -3232), tokenSecured);
        request.setAttribute(decrypt(-4979, -17968), otpSecured);

        // The limit is checked before any instance lookup or authentication, so rejected requests
        // cost no database work. Each request takes one token, and a rejection is a 429 with an
        // empty body.
        if(rateLimiter != null){
            if(!rateLimiter.tryConsume(1)){
                log.fmtError(decrypt(-4970, -15230));
                response.setContentLength(0);
                response.setContentType(decrypt(-4978, 20685));
                response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
                return false;
            }
        }

        // Spring's handler mapping stores the path variables here; the map is absent when the
        // route has none.
        @SuppressWarnings("unchecked")
        Map<String, String> templateVariables = (Map<String, String>) request
                .getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (templateVariables != null) {
            String instanceId = templateVariables.get(decrypt(-4976, -897));
            if (instanceId != null) {
                // An id already known to be unrecognized is refused without a lookup. The throw
                // makes the following if act as an else.
                if(activeInstanceIds.contains(instanceId)){
                    log.fmtInfo(decrypt(-4962, -2784), instanceId);
                    throw new UnrecognizedInstanceException(decrypt(-4991, 12559), instanceId);
                }if (ssInstance != null && "".equals(instanceId)) {
                    // The provided path variable is empty
                    // Delegate to SsInstance to supply an instance id
                    instanceId = ssInstance.nextInstanceId();
                    if (instanceId == null) {
                        // Tell the client to try again
                        response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
                        return false;
                    } else {
                        // Copy the map to put the supplied instance id
                        Map<String, String> newMap = new HashMap<>(templateVariables);
                        newMap.put(decrypt(-4974, -30129), instanceId);
                        // Stored back unmodifiable, so the handler's path variable sees the
                        // supplied id.
                        request.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE,
                                Collections.<String, String> unmodifiableMap(newMap));
                    }
                }

                GlsServerInstance instance;
                try {
                    // A runtime failure in the lookup is logged and answered with a 503 rather
                    // than propagated.
                    instance = dbService.findInstance(instanceId);
                } catch (RuntimeException ex) {
                    log.fmtError(decrypt(-4930, 10409), instanceId, ExceptionFormatter.toString(ex));
                    response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
                    return false;
                }
                // The instance is put into the log context before authenticating, so auth log
                // lines carry it. The request attribute is set only after authenticate succeeds.
                if (instance != null) {
                    CompositeMDC.putInstance(instance);
                    authenticate(request, instance, tokenSecured, otpSecured, otpMandatory);
                    request.setAttribute(decrypt(-4981, 4242), instance);
                }else{
                    // The id is recorded only while the set holds fewer than 100. With 100
                    // recorded, a new unknown id is still rejected but must be looked up again on
                    // every request.
                    if(activeInstanceIds.size() < maxActiveInstances){
                        activeInstanceIds.add(instanceId);
                    }
                    log.fmtError(decrypt(-4933, 9913), instanceId);
                    throw new UnrecognizedInstanceException(decrypt(-4932, 28251), instanceId);

                }
            } else {
                // The route has path variables but no instance id, so authentication runs without
                // an instance.
                authenticate(request, null, tokenSecured, otpSecured, otpMandatory);
            }
        } else {
            authenticate(request, null, tokenSecured, otpSecured, otpMandatory);
        }

        // The body is read here only when the endpoint expects binary input and the HTTP method
        // matches the table string, ignoring case.
        if(binaryExpected && request.getMethod().equalsIgnoreCase(decrypt(-4934, -26514))){
            // The contract expects the request be attached to the "glsrequest" Java bean.
            // We'll take care of reading it here.
            requestBean.handle(request);
        }

        // Final handling.
        return true;
    }

    /**
     * Returns a snapshot in the set's sorted order; later changes do not affect the array.
     */
    @Override
    public String[] getActiveInstanceIds(){
        String[] instances = new String[activeInstanceIds.size()];
        return activeInstanceIds.toArray(instances);
    }

    @Override
    public void clearActiveInstanceIds(){
        // After clearing, previously rejected ids are looked up again.
        activeInstanceIds.clear();
    }

    /**
     * XORs each character with seed ^ key, where key cycles through seven values by index mod 7.
     * For example, at index 0 with seed 105 the mask is 105 ^ 18 = 123. The result is interned.
     */
    private static String unmask(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int key = switch (index % 7) {
                case 0 -> 18;
                case 1 -> 19;
                case 2 -> 50;
                case 3 -> 102;
                case 4 -> 111;
                case 5 -> 114;
                default -> 117;
            };
            chars[index] = (char) (chars[index] ^ (seed ^ key));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // Decodes the string with the given id on first use and caches it
    private static String decrypt(int id, int key) {
        // Ids share their high bits with the constant, so the XOR leaves a small slot number; for
        // example, -4980 gives slot 18.
        int index = (id ^ 0xffffec9e) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            // The first character's low byte, passed through substitution, is subtracted from both
            // halves of key, wrapping into 0..255.
            int shift = substitution(chars[0] & 0xff);
            int evenKey = (key & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // key 25215 is 0x627F, so the even half starts from 127 and the odd half from 98, each
            // minus shift.
            int oddKey = ((key & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within 8 bits and XORed with the decoded character, so every
            // output depends on all earlier ones at the same parity. For example, the rotation
            // turns 1 into 32.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Maps one byte value to another through a fixed table. The caller masks its input with 0xff,
     * so only 255 reaches the default.
     */
    private static int substitution(int value) {
        return switch (value) {
            case 0 -> 250; case 1 -> 200; case 2 -> 188; case 3 -> 21; case 4 -> 6;
            case 5 -> 92; case 6 -> 159; case 7 -> 217; case 8 -> 195; case 9 -> 93;
            case 10 -> 183; case 11 -> 30; case 12 -> 33; case 13 -> 160; case 14 -> 215;
            case 15 -> 179; case 16 -> 181; case 17 -> 20; case 18 -> 82; case 19 -> 216;
            case 20 -> 205; case 21 -> 163; case 22 -> 78; case 23 -> 83; case 24 -> 40;
            case 25 -> 245; case 26 -> 85; case 27 -> 34; case 28 -> 212; case 29 -> 204;
            case 30 -> 97; case 31 -> 193; case 32 -> 32; case 33 -> 110; case 34 -> 225;
            case 35 -> 255; case 36 -> 53; case 37 -> 134; case 38 -> 252; case 39 -> 151;
            case 40 -> 114; case 41 -> 180; case 42 -> 248; case 43 -> 5; case 44 -> 70;
            case 45 -> 234; case 46 -> 19; case 47 -> 50; case 48 -> 73; case 49 -> 56;
            case 50 -> 12; case 51 -> 23; case 52 -> 121; case 53 -> 206; case 54 -> 139;
            case 55 -> 75; case 56 -> 146; case 57 -> 190; case 58 -> 198; case 59 -> 118;
            case 60 -> 127; case 61 -> 138; case 62 -> 54; case 63 -> 229; case 64 -> 130;
            case 65 -> 197; case 66 -> 207; case 67 -> 231; case 68 -> 232; case 69 -> 122;
            case 70 -> 71; case 71 -> 101; case 72 -> 241; case 73 -> 35; case 74 -> 46;
            case 75 -> 74; case 76 -> 106; case 77 -> 170; case 78 -> 103; case 79 -> 94;
            case 80 -> 233; case 81 -> 135; case 82 -> 140; case 83 -> 117; case 84 -> 0;
            case 85 -> 113; case 86 -> 24; case 87 -> 165; case 88 -> 174; case 89 -> 222;
            case 90 -> 17; case 91 -> 90; case 92 -> 115; case 93 -> 191; case 94 -> 52;
            case 95 -> 208; case 96 -> 123; case 97 -> 194; case 98 -> 13; case 99 -> 81;
            case 100 -> 87; case 101 -> 157; case 102 -> 186; case 103 -> 242; case 104 -> 136;
            case 105 -> 235; case 106 -> 162; case 107 -> 39; case 108 -> 59; case 109 -> 196;
            case 110 -> 126; case 111 -> 7; case 112 -> 249; case 113 -> 236; case 114 -> 112;
            case 115 -> 8; case 116 -> 246; case 117 -> 65; case 118 -> 237; case 119 -> 51;
            case 120 -> 219; case 121 -> 63; case 122 -> 99; case 123 -> 172; case 124 -> 44;
            case 125 -> 158; case 126 -> 69; case 127 -> 167; case 128 -> 48; case 129 -> 224;
            case 130 -> 42; case 131 -> 61; case 132 -> 80; case 133 -> 129; case 134 -> 164;
            case 135 -> 66; case 136 -> 72; case 137 -> 201; case 138 -> 119; case 139 -> 10;
            case 140 -> 18; case 141 -> 187; case 142 -> 153; case 143 -> 84; case 144 -> 29;
            case 145 -> 58; case 146 -> 247; case 147 -> 86; case 148 -> 68; case 149 -> 26;
            case 150 -> 141; case 151 -> 143; case 152 -> 88; case 153 -> 27; case 154 -> 28;
            case 155 -> 60; case 156 -> 147; case 157 -> 124; case 158 -> 161; case 159 -> 239;
            case 160 -> 168; case 161 -> 203; case 162 -> 95; case 163 -> 89; case 164 -> 100;
            case 165 -> 25; case 166 -> 102; case 167 -> 125; case 168 -> 218; case 169 -> 145;
            case 170 -> 189; case 171 -> 22; case 172 -> 76; case 173 -> 128; case 174 -> 142;
            case 175 -> 47; case 176 -> 220; case 177 -> 185; case 178 -> 31; case 179 -> 2;
            case 180 -> 176; case 181 -> 49; case 182 -> 155; case 183 -> 1; case 184 -> 62;
            case 185 -> 38; case 186 -> 55; case 187 -> 209; case 188 -> 111; case 189 -> 67;
            case 190 -> 243; case 191 -> 169; case 192 -> 109; case 193 -> 210; case 194 -> 211;
            case 195 -> 36; case 196 -> 230; case 197 -> 240; case 198 -> 251; case 199 -> 175;
            case 200 -> 137; case 201 -> 131; case 202 -> 199; case 203 -> 96; case 204 -> 43;
            case 205 -> 144; case 206 -> 156; case 207 -> 149; case 208 -> 150; case 209 -> 178;
            case 210 -> 177; case 211 -> 254; case 212 -> 228; case 213 -> 41; case 214 -> 79;
            case 215 -> 166; case 216 -> 223; case 217 -> 214; case 218 -> 227; case 219 -> 154;
            case 220 -> 77; case 221 -> 16; case 222 -> 98; case 223 -> 182; case 224 -> 192;
            case 225 -> 108; case 226 -> 57; case 227 -> 226; case 228 -> 14; case 229 -> 171;
            case 230 -> 173; case 231 -> 148; case 232 -> 221; case 233 -> 202; case 234 -> 91;
            case 235 -> 3; case 236 -> 4; case 237 -> 244; case 238 -> 120; case 239 -> 107;
            case 240 -> 116; case 241 -> 9; case 242 -> 15; case 243 -> 152; case 244 -> 253;
            case 245 -> 184; case 246 -> 64; case 247 -> 213; case 248 -> 133; case 249 -> 104;
            case 250 -> 132; case 251 -> 105; case 252 -> 238; case 253 -> 37; case 254 -> 45;
            default -> 11;
        };
    }
}
