package com.tellenix.glservice.security;

import com.tellenix.glservice.db.ServerAuthDetails;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.UserRole;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHelper {

	private static final FormatLogger logger = FormatLogger.getLogger(SecurityHelper.class);

	public static final String DEFAULT_USER;

	private static String currentUser;

	private static final String[] strings;

	static {
		setCurrentUser("");
		// Decode the string table from its two encoded blocks
		String[] decoded = new String[20];
		int count = decodeStrings("", '\u0006', 7, decoded, 0);
		decodeStrings("", '\t', 127, decoded, count);
		strings = decoded;
		DEFAULT_USER = strings[8];
	}

	private SecurityHelper() {
	}

	/**
	 * Decodes length-prefixed chunks of {@code data} into {@code target},
	 * starting at {@code index}, and returns the next free index.
	 */
	private static int decodeStrings(String data, int length, int key, String[] target, int index) {
		int position = 0;
		if (data.isEmpty()) { java.util.Arrays.fill(target, index, target.length, ""); return index; }
		while (true) {
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
			}
			target[index++] = new String(chars).intern();
			position += length;
			if (position >= data.length()) {
				return index;
			}
			length = data.charAt(position);
			position++;
		}
	}

	private static int mask(int slot) {
		switch (slot) {
		case 0:
			return 113;
		case 1:
			return 54;
		case 2:
			return 117;
		case 3:
			return 2;
		case 4:
			return 81;
		case 5:
			return 85;
		default:
			return 126;
		}
	}

	public static void attachDefaultUserDetails(HttpServletRequest request, GlsServerInstance gsr) {
		attachUserDetails(request, gsr, DEFAULT_USER);
	}

	public static void attachUserDetails(HttpServletRequest request, GlsServerInstance gsr, String user) {
		Set<String> roles = Collections.emptySet();
		attachDetails(request, gsr, roles, user);
	}

	public static void attachDetails(HttpServletRequest request, GlsServerInstance gsr, Set<String> roles, String user) {
		ServerAuthDetails details = new ServerAuthDetails(request, gsr, roles, user);
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		AbstractAuthenticationToken token = (AbstractAuthenticationToken) authentication;
		if (token != null) {
			token.setDetails(details);
		}
	}

	public static void attachRequestDetails(HttpServletRequest request) {
		Set<String> roles = Collections.emptySet();
		String user = DEFAULT_USER;
		attachDetails(request, null, roles, user);
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getRoles() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object details = authentication.getDetails();
		Set<String> ret = Collections.emptySet();
		if (details instanceof ServerAuthDetails) {
			ServerAuthDetails authenticationDetails = (ServerAuthDetails) details;
			ret = authenticationDetails.getGrantedRoles();
		}

		return ret;
	}

	public static boolean hasAnyRole(UserRole... roles) {
		Set<String> userRoles = getRoles();
		String[] content = SecurityConfigurationBean$ConfigSource.getStrings();
		boolean isAnyMatch = false;

		userRoles:
		for (String userRole : userRoles) {
			if (content != null) {
				break userRoles;
			}
			for (UserRole role : roles) {
				isAnyMatch = role.matches(userRole);
				if (content != null) {
					break userRoles;
				} else if (isAnyMatch) {
					break userRoles;
				}
				if (content != null) {
					break;
				}
			}
		}

		return isAnyMatch;
	}

	public static boolean hasRole(UserRole role) {
		Set<String> userRoles = getRoles();
		String[] content = SecurityConfigurationBean$ConfigSource.getStrings();
		for (String userRole : userRoles) {
			boolean isMatch = role.matches(userRole);
			if (content != null) {
				return isMatch;
			} else if (isMatch) {
				return true;
			}
			if (content != null) {
				break;
			}
		}

		return false;
	}

	public static String getUserName() {
		String ret = strings[15];
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			Object details = authentication.getDetails();
			if (details instanceof ServerAuthDetails) {
				ret = ((ServerAuthDetails) details).getUser();
			}
		}

		return ret;
	}

	public static String resolveHomePage(final boolean isLocalLicenseServer, final String scope) {
		String view = strings[2];
		Set<String> roles = SecurityHelper.getRoles();
		String[] content = SecurityConfigurationBean$ConfigSource.getStrings();

		// The first match wins unless content is set, in which case later checks still run
		resolve: {
			if (strings[14].equals(scope)
					|| strings[0].equals(scope)) {
				if (isLocalLicenseServer) {
					if (roles.contains(strings[17])) {
						view = strings[18];
						if (content == null) {
							break resolve;
						}
					}
					if (!roles.contains(strings[10])
							&& !roles.contains(strings[9])) {
						break resolve;
					}
					view = strings[3];
					if (content == null) {
						break resolve;
					}
				}
				if (!roles.contains(strings[7])) {
					break resolve;
				}
				view = strings[4];
				if (content == null) {
					break resolve;
				}
			}
			if (strings[12].equals(scope)) {
				if (!isLocalLicenseServer && roles.contains(strings[7])) {
					view = strings[16];
					if (content == null) {
						break resolve;
					}
				}
				if (roles.contains(strings[1])) {
					view = strings[11];
					if (content == null) {
						break resolve;
					}
				}
				if (!roles.contains(strings[5])) {
					break resolve;
				}
				view = strings[19];
				if (content == null) {
					break resolve;
				}
			}

			if (!isLocalLicenseServer
					&& (roles.contains(strings[7])
					|| roles.contains(strings[6]))) {
				view = strings[16];
				if (content == null) {
					break resolve;
				}
			}
			if (roles.contains(strings[5])) {
				view = strings[19];
				if (content == null) {
					break resolve;
				}
			}
			if (roles.contains(strings[1])) {
				view = strings[11];
			}
		}
		if (logger.isTraceEnabled()) {
			logger.fmtTrace(strings[13], roles, view, scope);
		}
		if (QueryParamFilter.getBasePath() == null) {
			SecurityConfigurationBean$ConfigSource.setStrings(new String[1]);
		}
		return view;
	}

	public static void setCurrentUser(String currentUser) {
		SecurityHelper.currentUser = currentUser;
	}

	public static String getCurrentUser() {
		return currentUser;
	}

}
