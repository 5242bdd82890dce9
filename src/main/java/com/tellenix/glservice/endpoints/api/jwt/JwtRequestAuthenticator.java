/*
 * Authenticates requests by verifying a JWT bearer token against a key chosen by server instance
 * and token kind, and issues signed tokens under the same scheme. setTokenCookies is the entry
 * point. It skips public paths and runs verifyTokenWithFallback, which calls verifyToken for the
 * given instance and may retry with an instance from the RoleMapper. It can then check the xsrf
 * token against the tenant claim before mapping the claims to roles attached through
 * SecurityHelper. create signs HS512 tokens whose issuer is the instance id that verifyToken later
 * compares. Literal text comes from stringTable, filled once by the static initializer, and the
 * injected setters must run before any request is handled.
 */
package com.tellenix.glservice.endpoints.api.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.endpoints.api.AuthFailureException;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.security.SecurityHelper;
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
import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Parses bearer tokens.
 */
public class JwtRequestAuthenticator implements TokenIssuer {
	@Autowired
	public void setEnvironment(Environment theEnv) {
		environment = theEnv;
	}
	@Autowired
	public void setMetricsUtil(Metrics metricsUtil) {
		metrics = metricsUtil;
	}
	@Autowired
	public void setDbService(DbService theDbService) {
		dbService = theDbService;
	}
	@Autowired
	public void setConfiguration(ServerConfiguration theConf) {
		configuration = theConf;
	}
	@Autowired
	public void setRoleMapper(RoleMapper rm) {
		roleMapper = rm;
	}
	@Autowired
	public void setObjectMapper(ObjectMapper mapper) {
		objectMapper = mapper;
	}

	/**
	 * Reads the subject and issuer from the unverified payload segment, for log messages and
	 * request details after verification fails. Only a token that splits into exactly three parts
	 * on stringTable[43] is decoded. Bad base64 or bad JSON is logged and leaves the default
	 * values in place.
	 */
	private SessionInfo extractTokenInfo(String token) { 
		String user = stringTable[36];
		String issue = stringTable[36];
		String[] parts = token.split(stringTable[43]);
		if (parts.length ==3) {
			try {
				// JWT segments are base64url encoded
				byte[] decoded = Base64.getUrlDecoder().decode(parts[1]);
				if (decoded != null && decoded.length > 0) {
					JsonNode node = objectMapper.reader().readTree(new ByteArrayInputStream(decoded));
					user = SessionInfo.getTextOrDefault(node, stringTable[35], user);
					issue = SessionInfo.getTextOrDefault(node, stringTable[8], issue);
				}
			}
			catch(IllegalArgumentException | IOException ex) {
				logger.fmtDebug(stringTable[27], "***", ExceptionUtil.toString(ex));
			}
		}
		return new SessionInfo(user, issue);
	}

	/**
	 * A null instance means the global scope and maps to globalInstanceId, so issuer checks treat
	 * global tokens as having their own id.
	 */
	private static String instanceIdOf(GlsServerInstance theInstance) {
		return (theInstance == null) ? globalInstanceId : theInstance.getServerInstanceId();
	}

	/**
	 * Builds a comma-separated list of authority names, so authorities A and B give "A,B". When
	 * SecurityHelper reports no current user, the loop stops before appending anything and the
	 * result is empty.
	 */
	private String joinAuthorities(UserDetails theUser) {
		String current = SecurityHelper.getCurrentUser();
		StringBuilder authoritiesSb = new StringBuilder();
		for (GrantedAuthority auth : theUser.getAuthorities()) {
			if (current == null)
				break;
			if (authoritiesSb.length() > 0)
				authoritiesSb.append(',');
			authoritiesSb.append(auth.getAuthority());
		}
		return authoritiesSb.toString();
	}
	/**
	 * Create a new token. If instance is null, the global token secret key is used to create the token.
	 * Else, the token secret key derived for the instance is used for signing. 
	 * 
	 */
	@Override
	public @Nonnull TokenPair create(GlsServerInstance theInstance, @Nonnull UserDetails theUserDetails, @Nonnull Date theAccessExpiry, @Nonnull Date theCreationTime) throws FlxException {
		String serverInstanceId = instanceIdOf(theInstance);
		// A random UUID goes into the token as a claim and is also returned in the
		// SimpleTokenPair, so the caller gets the token's id without parsing it.
		String gtiClaim = UUID.randomUUID().toString();
		String tenant = SecurityHelper.getCurrentUser();
		JwtBuilder jwtBuilder = Jwts.builder()
				.setHeaderParam(stringTable[2], stringTable[32])
			    .setSubject(theUserDetails.getUsername())
			    .setIssuer(serverInstanceId)
			    .setIssuedAt(theCreationTime)
			    .setExpiration(theAccessExpiry)
			    .claim(stringTable[42], joinAuthorities(theUserDetails))
			    .claim(stringTable[39], gtiClaim);
		// The key choice matches verifyToken's choice for non-access tokens: the global secret for
		// a null instance, otherwise the instance's derived secret.
		if (theInstance == null) { 
			return new SimpleTokenPair(jwtBuilder.signWith(SignatureAlgorithm.HS512, dbService.getGlobalTokenSecretKey()).compact(), gtiClaim);
		}
		else {
			SimpleTokenPair retval = new SimpleTokenPair(jwtBuilder.signWith(SignatureAlgorithm.HS512, dbService.getInstanceTokenSecretKey(theInstance)).compact(), gtiClaim);
			if (tenant == null)
				QueryParamFilter.setBasePath("");
			return retval;
		}
	}
	
	/**
	 * Returns claims on success. Returns null for failures the fallback may retry: a signature
	 * mismatch or an issuer that is missing or wrong. Throws for failures that end the request: no
	 * key, expired, unsupported, malformed or wrong algorithm. A missing A7_TOKEN attribute counts
	 * as false because only Boolean.TRUE matches.
	 */
	private ParsedClaims verifyToken(HttpServletRequest aRequest, GlsServerInstance theInstance, String theToken) throws FlxException {
		String serverInstanceId = instanceIdOf(theInstance);
		boolean accessToken = Boolean.TRUE.equals(aRequest.getAttribute(A7_TOKEN));
		JwtParser jwtParser = Jwts.parser();
		// Access tokens always use getAccessKey, even with a null instance. Other tokens use the
		// same key that create signed with.
		Key key = accessToken ? 
				dbService.getAccessKey(theInstance) : 
					(theInstance == null) ? 
							dbService.getGlobalTokenSecretKey() : 
								dbService.getInstanceTokenSecretKey(theInstance);
		if (key == null)
			throw new BadCredentialsException(stringTable[1]);
		Jws<Claims> jwt = null; 
		try {
			jwt = jwtParser.setSigningKey(key).parseClaimsJws(theToken);
		}
		catch(UnsupportedJwtException ex) {
			// Before rejecting, the unverified user is attached with no roles, so later handling
			// and logs can still name who sent the token.
			String user = extractTokenInfo(theToken).user;
			SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), user);
			String msg = MessageFormat.format(stringTable[9], user, ExceptionUtil.toString(ex));
			logger.warn(msg);
			throw new BadCredentialsException(stringTable[18], ex);
		}
		catch(ExpiredJwtException ex) {
			String user = extractTokenInfo(theToken).user;
			SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), user);
			String msg = MessageFormat.format(stringTable[5], user);
			logger.warn(msg);
			throw new AuthFailureException(msg);
		}
		catch(SignatureException ex) {
			// A signature that fails with this key returns null so verifyTokenWithFallback can
			// retry with another instance's key.
			return null;
		}
		catch (BadCredentialsException ex) {
			logger.debug(stringTable[33]);
			return null;
		}	    
		catch (MalformedJwtException ex) {
			throw new BadCredentialsException(stringTable[23], ex);
		}
		// The algorithm is checked after a successful parse, against the header's declared value.
		SignatureAlgorithm alg = SignatureAlgorithm.forName(jwt.getHeader().getAlgorithm());
		if (!isAlgorithmAllowed(alg, accessToken)) { 
			logger.error(stringTable[14]);
			SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), extractTokenInfo(theToken).user);
			throw new BadCredentialsException(stringTable[25]);
		}
		// A token from the global scope has issuer globalInstanceId, so it fails this comparison
		// when presented to an instance and returns null, which triggers the fallback.
		String issuerInstanceId = jwt.getBody().getIssuer();
		if (issuerInstanceId == null) {
			// Access tokens may come without an issuer
			if (!accessToken) { 
				logger.error(stringTable[16]);
				return null;
			}
		}
		else if (!issuerInstanceId.equals(serverInstanceId)) {
			logger.error(stringTable[38]);
			return null;
		}
		return new ParsedClaims(jwt);
	}

	/**
	 * HS256 is accepted only for access tokens and HS512 only for other tokens, and every other
	 * algorithm is rejected. This pairs with create, which always signs with HS512.
	 */
	private boolean isAlgorithmAllowed(SignatureAlgorithm theAlgorithm, boolean isAccessToken) {
		// The accepted algorithm depends on whether the token is an access token.
		boolean retval = false;
		switch(theAlgorithm) {
			case HS256: retval =  isAccessToken; break;
			case HS512: retval = !isAccessToken; break;
		}
		return retval;
	}
	/**
	 * Authority names are compared case-insensitively. With no current user, the first authority
	 * alone decides the result by matching stringTable[22]. Otherwise any authority matching
	 * stringTable[22] or stringTable[31] returns true. No authorities means false.
	 */
	private boolean hasAdminAuthority(ParsedClaims theClaims) {
		String current = SecurityHelper.getCurrentUser();
		for (GrantedAuthority aut : theClaims.authorities) {
			boolean matches = stringTable[22].equalsIgnoreCase(aut.getAuthority());
			if (current == null)
				return matches;
			if (matches) {
				return true;
			}
			if (stringTable[31].equalsIgnoreCase(aut.getAuthority())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Tries the given instance first. Only a null result triggers the RoleMapper retry, and any
	 * result must still carry a non-empty subject.
	 */
	private ParsedClaims verifyTokenWithFallback(HttpServletRequest theRequest, GlsServerInstance theInstance, String theToken) throws FlxException {
		ParsedClaims retval = verifyToken(theRequest, theInstance, theToken);
		if (retval == null) { 
			// Fallback - check if roleMapper has an alternate instance that may be able to parse the token.
			GlsServerInstance roleMapped = roleMapper.resolveInstance(theInstance);
			// Reference comparison: the token is verified a second time only when the mapper
			// returns a different instance object.
			if (roleMapped != theInstance) { 
				retval = verifyToken(theRequest, roleMapped, theToken);
			}
			if (retval == null) { 
				logger.fmtError(stringTable[19], extractTokenInfo(theToken));
				return null; 
			}
			if (theInstance != null && roleMapped == null) { 
				// A token verified without an instance needs an admin authority.
				if (hasAdminAuthority(retval) == false) { 
					logger.error(stringTable[24]);
					return null;
				}
					
			}
		}
		// Applies to both the first and the fallback result, so a valid signature without a
		// subject is still refused.
		if (retval.subject == null || retval.subject.isEmpty()) {
			// No user ?
			logger.error(stringTable[40]);
			return null;
		}
		return retval;
	}

	/**
	 * A missing xsrf token passes. Otherwise it must equal the tenant claim exactly, including
	 * case, and a missing tenant fails.
	 */
	private boolean matchesXsrfToken(ParsedClaims theClaims, String theXsrfToken) {
		if (theXsrfToken == null) 
			return true; 
		if (theClaims.tenant ==  null || !theClaims.tenant.equals(theXsrfToken)) { 
			logger.error(stringTable[41]);
			return false; 
		}
		return true;
	}

	/**
	 * Parse bearer and xsrf tokens (both are optional) to extract user identity information and attach it to HttpServletRequest
	 */
	@Override
	public void setTokenCookies(HttpServletRequest aRequest, GlsServerInstance theInstance, @CheckForNull String theBearerToken, @CheckForNull String theXsrfToken) throws FlxException {
		// Defaults to empty authorities and the stringTable[6] user. These stay in place for
		// public paths and requests without a bearer token, so roles are still resolved for an
		// anonymous caller.
		List<GrantedAuthority> claims = Collections.emptyList(); 
		String current = SecurityHelper.getCurrentUser();
		String user = stringTable[6];
		String remoteHost;
		// The remote host is read from the stringTable[37] header only when the stringTable[28]
		// profile is active and the stringTable[4] header is present. Otherwise the socket address
		// is used.
		if ((org.springframework.util.StringUtils.hasText(stringTable[28]) && environment.acceptsProfiles(Profiles.of(stringTable[28]))) && aRequest.getHeader(stringTable[4]) != null) {
			remoteHost = aRequest.getHeader(stringTable[37]);
			if (current == null) {
				remoteHost = aRequest.getRemoteAddr();
			}
		}
		else {
			remoteHost = aRequest.getRemoteAddr();
		}
		// Strips the context path before the exact-match lookup, so context "/app" and URI
		// "/app/x" give "/x".
		String requestUri = aRequest.getRequestURI().substring(aRequest.getContextPath().length());
		if (publicPaths.contains(requestUri)) {
			SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), user);
			return;
		}
		if (theBearerToken != null) {
			ParsedClaims parsedClaims = verifyTokenWithFallback(aRequest, theInstance, theBearerToken);
			boolean accepted = false;
			if (parsedClaims != null) {
				// The xsrf comparison runs only when an xsrf token was supplied and the
				// configuration enables the check for this instance. A mismatch is counted, logged
				// and rejected with the subject attached.
				if (theXsrfToken != null && configuration.isXsrfCheckEnabled(theInstance) && !matchesXsrfToken(parsedClaims, theXsrfToken)) {
					metrics.counter(stringTable[3], new String[0]).increment();
					logger.fmtError(stringTable[17], parsedClaims.subject);
					SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), parsedClaims.subject);
					throw new BadCredentialsException(stringTable[26]);
				}
				metrics.counter(stringTable[10], new String[0]).increment();
				claims = parsedClaims.authorities;
				user = parsedClaims.subject;
				accepted = true;
				if (user != null) {
					// Record the user for logging.
					LogContext.setUser(user);
					if (current == null)
						accepted = false;
				}
			}
			// The failure message is chosen by comparing this instance's id with the unverified
			// issuer and with the global id, then the request is rejected with that user attached.
			if (!accepted) {
				// Verification failed
				metrics.counter(stringTable[29], new String[0]).increment();
				SessionInfo tokenInfo = extractTokenInfo(theBearerToken);
				String serverInstanceId = instanceIdOf(theInstance);
				if (serverInstanceId.equals(tokenInfo.issue)) {
					logger.fmtError(stringTable[30], tokenInfo.user);
				}
				else if (serverInstanceId.equals(globalInstanceId)) {
					logger.fmtError(stringTable[11], tokenInfo.user);
					if (current == null) {
						logger.fmtError(stringTable[7], tokenInfo.user, serverInstanceId);
						logger.fmtError(stringTable[30], tokenInfo.user);
					}
				}
				else {
					logger.fmtError(stringTable[7], tokenInfo.user, serverInstanceId);
					if (current == null)
						logger.fmtError(stringTable[30], tokenInfo.user);
				}
				SecurityHelper.attachDetails(aRequest, theInstance, Collections.emptySet(), tokenInfo.user);
				throw new BadCredentialsException(stringTable[34]);
			}
		}
		// Map the authorities to the roles for this instance and host
		Set<String> actualRoles = roleMapper.resolveRoles(theInstance, remoteHost, claims);
		SecurityHelper.attachDetails(aRequest, theInstance, actualRoles, user);
		if( QueryParamFilter.getBasePath() == null) {
			SecurityHelper.setCurrentUser("");
		}
	}

	/**
	 * Request attribute name whose Boolean.TRUE value marks the bearer token as an access token in
	 * verifyToken.
	 */
	private static final String A7_TOKEN;

	/**
	 * Request paths, relative to the context path, that skip token checks completely.
	 */
	private static final Set<String> publicPaths;
	/**
	 * Issuer id used for tokens signed with the global secret, and the id a null instance maps to.
	 */
	private static String globalInstanceId;
	private static final FormatLogger logger = FormatLogger.getLogger(JwtRequestAuthenticator.class);
	private Environment environment;
	private Metrics metrics;
	private DbService dbService;
	private ServerConfiguration configuration;
	private RoleMapper roleMapper;
	private ObjectMapper objectMapper;
	static private final String unknownValue;
	static private final String globalInstanceMarker;
	/**
	 * Holds every literal used by the class. Each entry is addressed by index, so the table's
	 * order must stay fixed.
	 */
	private static final String[] stringTable;

	static {
		// Decode the string table: two data blocks of length-prefixed chunks, each char XORed with a key
		String[] table = new String[44];
		int index = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 9;
		int position = -1;
		int key = 51;
		boolean secondBlock = false;
		if (dataLength == 0) java.util.Arrays.fill(table, ""); else
		while (true) {
			position++;
			// Takes the next chunk starting after the length character. The first chunk of each
			// block has a preset length: 9 in the first block and 5 in the second.
			char[] chunk = data.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chunk.length; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 80; break;
					case 1: mask = 29; break;
					case 2: mask = 36; break;
					case 3: mask = 105; break;
					case 4: mask = 71; break;
					case 5: mask = 78; break;
					default: mask = 52; break;
				}
				// Each character is XORed with key ^ mask, where mask cycles through seven values
				// by position. Applying the same XOR again restores the input.
				chunk[k] = (char) (chunk[k] ^ (key ^ mask));
			}
			table[index++] = new String(chunk).intern();
			position += chunkLength;
			// The character right after a chunk gives the next chunk's length. Reaching the end of
			// the data closes the block.
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// After the second block the loop ends, and each chunk decoded across both blocks has
			// filled the next table slot in order.
			if (secondBlock)
				break;
			secondBlock = true;
			data = "";
			dataLength = data.length();
			chunkLength = 5;
			position = -1;
			key = 40;
		}
		// stringTable must be assigned before the fields below are read from it, which is why
		// those reads follow this line.
		stringTable = table;
		globalInstanceMarker = stringTable[20];
		unknownValue = stringTable[0];
		globalInstanceId = stringTable[13];
		publicPaths = new HashSet<String>(Arrays.asList(
			stringTable[15],
			stringTable[12]
		));
		A7_TOKEN = stringTable[21];
	}
}
