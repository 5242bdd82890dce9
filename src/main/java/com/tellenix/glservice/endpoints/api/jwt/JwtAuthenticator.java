/*
 * Authenticates API requests by verifying a JWT against an access key, an instance key or a global
 * key, and issues HS512-signed tokens that carry the user's authorities and a random id.
 * authenticate is the entry point: configured public paths pass straight through; otherwise
 * resolveToken calls verifyToken with the given instance, then again with the instance the role
 * mapper returns, before the optional xsrf check and the final role mapping. Every message, claim
 * and header text comes from decode, which reads a table the static initializer fills once and
 * caches each result. The Spring setters must run before create or authenticate, because both use
 * the injected collaborators directly.
 */
package com.tellenix.glservice.endpoints.api.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.CompositeMDC;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.endpoints.api.ApiException;
import com.tellenix.glservice.AuthEventRecorder;
import com.tellenix.glservice.MetricsRegistry;
import com.tellenix.glservice.interfaces.KeyService;
import com.tellenix.glservice.interfaces.RoleMapper;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.ServerConfiguration;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Implementation of JWT authentication.
 *
 */
public class JwtAuthenticator implements Authenticator {

    private static final FormatLogger log;
    
    /**
     * Used as the issuer when no instance is given, and compared in authenticate to choose which
     * failure message is logged.
     */
    private static String defaultInstanceId;
    
    private static final String unusedText;

    private static final String unusedLabel;

    /**
     * Request URIs, taken after the context path is removed, that skip authentication entirely; a
     * URI matches only if it is exactly equal to an entry.
     */
    private static final Set<String> publicPaths;

    // packed string chunks and their lazily decoded forms
    private static final String[] encodedStrings;
    /**
     * Parallel to encodedStrings: entries start null and are filled the first time decode asks for
     * that index.
     */
    private static final String[] decodedStrings;

    // substitution table selected by the first character of an encoded string
    private static final int[] shiftTable = {
            202, 124, 120, 236, 150, 129, 114, 105, 43, 183,
            137, 223, 229, 79, 143, 152, 191, 48, 217, 109,
            197, 201, 220, 32, 222, 193, 97, 179, 20, 18,
            3, 39, 240, 228, 138, 49, 80, 36, 30, 151,
            128, 38, 55, 56, 17, 246, 148, 78, 126, 58,
            4, 107, 113, 251, 233, 37, 131, 243, 91, 158,
            238, 87, 216, 135, 59, 94, 218, 237, 209, 219,
            31, 156, 127, 184, 6, 19, 199, 221, 26, 51,
            188, 75, 1, 136, 205, 41, 27, 224, 104, 123,
            134, 81, 67, 23, 146, 125, 173, 176, 241, 168,
            230, 42, 180, 160, 252, 161, 77, 253, 214, 33,
            254, 7, 25, 165, 47, 63, 88, 89, 101, 24,
            207, 225, 82, 60, 122, 195, 98, 110, 108, 35,
            182, 8, 244, 84, 34, 242, 226, 69, 147, 71,
            141, 100, 86, 103, 175, 177, 70, 204, 65, 22,
            40, 139, 66, 227, 62, 140, 166, 130, 190, 167,
            248, 54, 198, 53, 11, 196, 72, 118, 187, 116,
            28, 119, 111, 76, 213, 206, 85, 181, 208, 9,
            90, 50, 102, 255, 194, 245, 174, 234, 157, 99,
            132, 95, 250, 5, 145, 164, 172, 155, 74, 52,
            57, 231, 249, 232, 96, 0, 142, 185, 154, 162,
            211, 121, 45, 169, 171, 192, 92, 247, 112, 210,
            2, 186, 13, 83, 29, 44, 239, 149, 16, 235,
            73, 212, 64, 46, 117, 144, 203, 21, 163, 68,
            61, 115, 159, 14, 170, 10, 178, 106, 12, 93,
            215, 153, 200, 133, 189, 15
    };

    static {
        // encodedStrings and decodedStrings must be assigned before the first decode call, so the
        // logger and the other constants come after them. The two unpack calls fill consecutive
        // slots of one 44-entry array, and the second starts at the index the first returns.
        String[] packed = new String[44];
        int count = unpack("", 21, 9, packed, 0);
        unpack("", 15, 13, packed, count);
        encodedStrings = packed;
        decodedStrings = new String[44];
        unusedText = decode(10649, -4701);
        unusedLabel = decode(10679, -19363);
        log = FormatLogger.getLogger(JwtAuthenticator.class);
        defaultInstanceId = decode(10662, 17489);
        publicPaths = new HashSet<>(Arrays.asList(decode(10678, 16896), decode(10654, -23867)));
    }

    private Environment environment;
    private MetricsRegistry metrics;
    private KeyService keyService;
    private ServerConfiguration configuration;
    private RoleMapper roleMapper;
    private ObjectMapper objectMapper;

    @Autowired
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
    
    @Autowired
    public void setMetricsUtil(MetricsRegistry metricsUtil) {
        this.metrics = metricsUtil;
    }

    @Autowired
    public void setDbService(KeyService dbService) {
        this.keyService = dbService;
    }
    
    @Autowired
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Autowired
    public void setRoleMapper(RoleMapper roleMapper) {
        this.roleMapper = roleMapper;
    }

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
    
    /**
     * Reads subject and issuer from the payload segment without checking the signature, so the
     * values are used only for logging and auth events. The defaults stay in place unless the
     * token splits into exactly three segments and the middle one decodes to JSON; a bad base64 or
     * JSON error is logged at debug level and the defaults are kept.
     */
    private TokenIdentity parseTokenIdentity(String authTokenArg) {
        TokenIdentity tti;
        String subject = decode(10677, 5357);
        String issuer = decode(10669, -27084);
        String[] parts = authTokenArg.split(decode(10666, 22287));
        if (parts.length == 3) {
            try {
                // JWT segments are base64url encoded
                byte[] bytes = Base64.getUrlDecoder().decode(parts[1]);
                // An empty payload segment decodes to zero bytes, and the defaults are kept.
                if (bytes != null && bytes.length > 0) {
                    JsonNode node = objectMapper.reader().readTree(new ByteArrayInputStream(bytes));
                    subject = TokenIdentity.textOrDefault(node, decode(10682, -13760), subject);
                    issuer = TokenIdentity.textOrDefault(node, decode(10668, 32727), issuer);
                }
            } catch (IllegalArgumentException | IOException ex) {
                log.fmtDebug(decode(10684, 29087), authTokenArg, ExceptionUtil.toString(ex));
            }
        }
        tti = new TokenIdentity(subject, issuer);
        return tti;
    }
    
    /**
     * A null instance maps to the fixed default id. This lets the issuer comparisons in
     * verifyToken and authenticate treat the no-instance case like any other id.
     */
    private static String getInstanceId(GlsServerInstance instance) {
        if (instance == null) {
            return JwtAuthenticator.defaultInstanceId;
        }
        return instance.getServerInstanceId();
    }

    /**
     * Joins authority names with commas and no leading comma. For example, authorities A and B
     * give "A,B", and a user with no authorities gives an empty string.
     */
    private String joinAuthorities(UserDetails user) {
        StringBuilder sb = new StringBuilder();
        for (GrantedAuthority a : user.getAuthorities()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(a.getAuthority());
        }
        return sb.toString();
    }

    /**
     * Subject is the username and issuer is the instance id, or the default id when instance is
     * null. The random UUID goes into a claim and is also returned in JwtToken with the compact
     * string. The signing key is the one verifyToken picks for a non-access request with the same
     * instance, so tokens made here pass its HS512 check and its issuer check.
     */
    @Override
    @Nonnull
    public Token create(GlsServerInstance instance, @Nonnull UserDetails user, @Nonnull Date expires, @Nonnull Date issuedAt) throws FlxException {
        String instanceId = getInstanceId(instance);
        String tvJwtId = UUID.randomUUID().toString();
        JwtBuilder builder = Jwts.builder().setHeaderParam(decode(10673, 12908), decode(10653, 6296))
                .setSubject(user.getUsername())
                .setIssuer(instanceId)
                .setIssuedAt(issuedAt)
                .setExpiration(expires)
                .claim(decode(10674, -5739), joinAuthorities(user))
                .claim(decode(10660, -31794), tvJwtId);
        String token;
        if (instance == null) {
            // generate token with the global signing key
            token = builder.signWith(SignatureAlgorithm.HS512, this.keyService.getGlobalTokenSecretKey()).compact();
        } else {
            // generate token for given server instance
            token = builder.signWith(SignatureAlgorithm.HS512, this.keyService.getInstanceTokenSecretKey(instance)).compact();
        }
        return new JwtToken(token, tvJwtId);
    }
    
    /**
     * Returns null when the signature does not match, when the issuer belongs to another instance,
     * or when a non-access token has no issuer. That null lets resolveToken retry with the global
     * instance. Unsupported, malformed, disallowed-algorithm and key-less cases throw
     * BadCredentialsException instead, and an expired token throws ApiException, so none of these
     * is retried.
     */
    private VerifiedToken verifyToken(HttpServletRequest request, GlsServerInstance instance, String authToken) throws FlxException {
        String instanceId = getInstanceId(instance);
        // Only an attribute equal to Boolean.TRUE marks an access-token request; a missing
        // attribute counts as false.
        boolean isAccessTokenRequest = Boolean.TRUE.equals(request.getAttribute(decode(10667, 8163)));
        Jws<Claims> tokens = null;
        JwtParser jwtParser = Jwts.parser();
        
        Key signingKey;
        // depending if this is an access token, instance token or global token request, get the appropriate signing key.
        if (isAccessTokenRequest) {
            // verify access token only with specific signing key
            signingKey = this.keyService.getAccessKey(instance);
        } else if (instance == null) {
            // if instance is null, then this is a request for an instance independent token
            signingKey = this.keyService.getGlobalTokenSecretKey();
        } else {
            // all other cases: verify token with signing key for given server instance
            signingKey = this.keyService.getInstanceTokenSecretKey(instance);
        }
        // A missing key throws instead of returning null, so resolveToken never falls back to
        // another instance in this case.
        if (signingKey == null) {
            throw new BadCredentialsException(decode(10658, 15656));
        }
        try {
            tokens = jwtParser.setSigningKey(signingKey).parseClaimsJws(authToken);
        } catch (UnsupportedJwtException ex) {
            String userName = parseTokenIdentity(authToken).subject;
            AuthEventRecorder.record(request, instance, Collections.emptySet(), userName);
            String msg = MessageFormat.format(decode(10648, 8118), userName, ExceptionUtil.toString(ex));
            log.warn(msg);
            throw new BadCredentialsException(decode(10663, 27800), ex);
        } catch (ExpiredJwtException ex) {
            String userName = parseTokenIdentity(authToken).subject;
            AuthEventRecorder.record(request, instance, Collections.emptySet(), userName);
            String answText = MessageFormat.format(decode(10686, -7692), userName);
            log.warn(answText);
            throw new ApiException(answText);
        } catch (SignatureException ex) {
            // Null here means the token was signed with a different key, which lets resolveToken
            // try the global instance's key next.
            return null;
        } catch (BadCredentialsException ex) {
            // Treated like a signature mismatch: logged at debug level and reported as unverified.
            log.debug(decode(10687, 23914));
            return null;
        } catch (MalformedJwtException ex) {
            throw new BadCredentialsException(decode(10675, -27369), ex);
        }
        
        // validate that the algorithm in the header fits the kind of token
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.forName(tokens.getHeader().getAlgorithm());
        if (!isAlgorithmAllowed(signatureAlgorithm, isAccessTokenRequest)) {
            log.error(decode(10672, 8271));
            AuthEventRecorder.record(request, instance, Collections.emptySet(), parseTokenIdentity(authToken).subject);
            throw new BadCredentialsException(decode(10670, -4176));
        }
        
        // For example, a token with issuer "a" checked against instance "b" returns null; with a
        // null instance the expected id is the default id.
        String tokenInstanceId = tokens.getBody().getIssuer();
        if (tokenInstanceId != null) {
            if (!tokenInstanceId.equals(instanceId)) {
                // token was issued for a different instance
                log.error(decode(10661, 1070));
                return null;
            }
        } else if (!isAccessTokenRequest) {
            // only access tokens may come without an issuer
            log.error(decode(10641, -3470));
            return null;
        }
        return new VerifiedToken(tokens);
    }
    
    /**
     * PS256 is allowed only for access-token requests and HS512 only for all other requests; any
     * other algorithm is rejected. For example, an HS512 token on an access-token request returns
     * false.
     */
    private boolean isAlgorithmAllowed(SignatureAlgorithm azzSigAlg, boolean isAccessTokenRequest) {
        switch (azzSigAlg) {
            // Access tokens are signed with an asymmetric algorithm
            case PS256:
                return isAccessTokenRequest;
            // the Api token or Authorization token must be signed with a symmetric algorithm only
            case HS512:
                return !isAccessTokenRequest;
            // Other algorithms are currently not supported
            default:
                return false;
        }
    }
    
    /**
     * Compares each authority, ignoring case, against two fixed role names; an empty authority
     * list gives false.
     */
    private boolean hasRole(VerifiedToken token) {
        List<? extends GrantedAuthority> authorities = token.authorities;
        for (GrantedAuthority ga : authorities) {
            // client has one of the accepted roles
            if (decode(10652, 25312).equalsIgnoreCase(ga.getAuthority())
                    || decode(10643, 27022).equalsIgnoreCase(ga.getAuthority())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Resolve token against instance and global keys. Instance resolution takes precedence.
     * @param request current request
     * @param instance current instance (may be null)
     * @param authToken Base64 encoded token
     * @return the verified token, or null if it could not be verified
     */
    private VerifiedToken resolveToken(HttpServletRequest request, GlsServerInstance instance, String authToken) throws FlxException {
        // The first attempt uses the caller's instance. When it returns null, the role mapper
        // supplies the global instance, and that instance is tried only if it is a different
        // object, since the comparison is by reference.
        VerifiedToken token = verifyToken(request, instance, authToken);
        if (token == null) {
            GlsServerInstance globalinstance = roleMapper.getGlobalInstance(instance);
            if (globalinstance != instance) {
                // determined global instance is another one, so verify the token against it.
                token = verifyToken(request, globalinstance, authToken);
            }
            if (token == null) {
                log.fmtError(decode(10683, 7773), parseTokenIdentity(authToken));
                return null;
            }
            // Applies only when an instance was given, the mapper returned null and the second
            // attempt verified the token. For example, instance X with a token signed by the
            // global key passes only if the token carries one of the accepted roles.
            if (instance != null && globalinstance == null && !hasRole(token)) {
                // a global user must have one of the accepted roles
                log.error(decode(10664, 4292));
                return null;
            }
        }
        // Applies to tokens from both attempts, so a token without a subject is never accepted.
        if (token.subject == null || token.subject.isEmpty()) {
            log.error(decode(10640, 21858));
            return null;
        }
        return token;
    }
    
    /**
     * Returns true when no xsrf value was sent; otherwise the sent value must exactly equal the
     * one carried by the token.
     */
    private boolean isXsrfValid(VerifiedToken token, String xsrfToken) {
        if (xsrfToken == null) {
            // not an xsrf call
            return true;
        }
        if (token.xsrfToken == null || !token.xsrfToken.equals(xsrfToken)) {
            log.error(decode(10680, 13431));
            return false;
        }
        return true;
    }
    
    @Override
    public void authenticate(HttpServletRequest request, GlsServerInstance instance, 
            @CheckForNull String authToken, @CheckForNull String xsrfToken) 
            throws FlxException 
    {
        // Defaults for a request without a token. They still reach mapRoles, so such requests get
        // roles mapped from the remote address alone.
        List authorities = Collections.emptyList();
        String principal = decode(10669, -27084);
        // Check if forwarded request is eligible
        String forwardedFor = environment.acceptsProfiles(Profiles.of(decode(10655, -2091))) 
                ? request.getHeader(decode(10671, 25940)) 
                : null;
        String remoteAddr = forwardedFor != null ? request.getHeader(decode(10651, 16483)) : request.getRemoteAddr();
        // Check if the current request is one of configured public endpoints. If so, then just return without
        // examining authentication
        String context = request.getContextPath();
        // For example, context "/app" and URI "/app/x" give "/x", which is then checked against
        // publicPaths.
        String reqUri = request.getRequestURI().substring(context.length());
        if (publicPaths.contains(reqUri)) {
            // publish an auth event
            AuthEventRecorder.record(request, instance, Collections.emptySet(), principal);
            return;
        }
        
        // Run verify the header token received from client
        if (authToken != null) {
            VerifiedToken token = resolveToken(request, instance, authToken);
            // After counting the failure, the log message depends on whether the token's
            // unverified issuer differs from the current instance id, and if it does, whether the
            // current id is the default.
            if (token == null) {
                metrics.counter(decode(10681, 23992), new String[0]).increment();
                TokenIdentity ti = parseTokenIdentity(authToken);
                String currentInstanceId = getInstanceId(instance);
                if (!currentInstanceId.equals(ti.issuer)) {
                    if (currentInstanceId.equals(defaultInstanceId)) {
                        log.fmtError(decode(10650, 1739), ti.subject);
                    } else {
                        log.fmtError(decode(10676, -11369), ti.subject, currentInstanceId);
                    }
                } else {
                    log.fmtError(decode(10642, -19135), ti.subject);
                }
                // publish auth event
                AuthEventRecorder.record(request, instance, Collections.emptySet(), ti.subject);
                throw new BadCredentialsException(decode(10659, -8178));
            }
            // handle token mismatch with xsrf for cookie based authentication
            if (xsrfToken != null && configuration.isXsrfCheckEnabled(instance) && !isXsrfValid(token, xsrfToken)) {
                metrics.counter(decode(10665, 32314), new String[0]).increment();
                log.fmtError(decode(10656, 32241), token.subject);
                AuthEventRecorder.record(request, instance, Collections.emptySet(), token.subject);
                throw new BadCredentialsException(decode(10685, 16238));
            }
            // Counted only after both the token and the xsrf checks have passed.
            metrics.counter(decode(10657, -21811), new String[0]).increment();
            // Place granted authorities to run for mapping
            authorities = token.authorities;
            principal = token.subject;
            if (principal != null) {
                CompositeMDC.putUser(principal);
            }
        }
        
        // Reached both with and without a token; without one, the empty authorities and default
        // principal are used.
        Set roles = roleMapper.mapRoles(instance, remoteAddr, authorities);
        // publish auth event
        AuthEventRecorder.record(request, instance, roles, principal);
    }
    
    // Splits a packed blob into length-prefixed chunks and unmasks each one into target
    private static int unpack(String blob, int firstLength, int key, String[] target, int index) {
        // The first chunk's length is given; each later chunk's length is the character stored
        // right after the previous chunk. Every character is XORed with the key combined with a
        // seven-entry mask chosen by its position in the chunk. Returns the next free index in
        // target.
        int[] masks = {89, 21, 20, 32, 89, 34, 102};
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + length).toCharArray();
            int k = 0;
            do {
                chars[k] = (char) (chars[k] ^ (key ^ masks[k % 7]));
                k++;
            } while (k < chars.length);
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= blob.length()) {
                return index;
            }
            length = blob.charAt(pos);
        }
    }

    /**
     * The index is the id XORed with 0x29b9 and kept to 16 bits; for example, 10649 gives index
     * 32. The first character picks a shift from shiftTable. The seed's low byte minus the shift,
     * wrapped into 0 to 255, becomes the key for even positions, and its second byte handled the
     * same way becomes the key for odd positions.
     */
    private static String decode(int id, int seed) {
        int index = (id ^ 0x29b9) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int shift = shiftTable[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int k = 0; k < chars.length; k++) {
                if (k % 2 == 0) {
                    chars[k] = (char) (chars[k] ^ evenKey);
                    // Rotates the 8-bit key right by three and mixes in the decoded character, so
                    // each even-position output depends on the ones before it; odd positions do
                    // the same with their own key.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
                } else {
                    chars[k] = (char) (chars[k] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

}
