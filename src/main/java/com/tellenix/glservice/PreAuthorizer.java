/*
 * Decides whether the current Spring Security authentication may proceed, given a list of required
 * roles. hasPermission looks at the authentication's details object. For server auth details it
 * uses the role mapper's verdict when role checking is enabled in the configuration. Otherwise it
 * refuses only when the security-required marker is among the required roles. Any other details
 * object is allowed exactly when role checking is off. Refusals and unexpected details are logged
 * with format strings from the messages table, which the static block builds once at class load.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.ServerAuthDetails;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.UserRole;

import java.util.Arrays;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Checks the roles of the currently authenticated user against the required roles.
 */
public class PreAuthorizer {
    private static final FormatLogger logger = FormatLogger.getLogger(PreAuthorizer.class);

    @Autowired
    private ServerConfiguration configuration;
    @Autowired
    private RoleMapper roleMapper;

    /**
     * This is a linear scan that returns true as soon as the security-required marker is found,
     * and false for an empty array.
     */
    private boolean containsSecurityRequired(UserRole[] allowedRoles) {
        for (final UserRole role : allowedRoles) {
            if (UserRole.ROLE_SECURITY_REQUIRED.equals(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true to allow. For example, with role checking off and required roles
     * {ROLE_SECURITY_REQUIRED}, a ServerAuthDetails caller is refused, while without the marker it
     * falls through to true.
     */
    public boolean hasPermission(UserRole... requiredRoles) {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getDetails();
        if (principal instanceof ServerAuthDetails) {
            ServerAuthDetails au = (ServerAuthDetails) principal;
            String origineIP = au.getRemoteAddress();
            // When role checking is on, the mapper's answer is final and the marker check below is
            // never reached.
            if (configuration.isRoleCheckEnabled()) {
                Set<?> mappedRoles = au.getGrantedRoles();
                if (roleMapper.hasRequiredRole(au.getGrantedRoles(), requiredRoles)) {
                    return true;
                } else {
                    PreAuthorizer.logger.fmtWarn(
                            PreAuthorizer.messages[2],
                            au.getUser(), origineIP, mappedRoles, Arrays.toString(requiredRoles));
                    return false;
                }
            }
            
            // This is reached only with role checking off, where the marker role by itself forces
            // a refusal.
            if (containsSecurityRequired(requiredRoles)) {
                PreAuthorizer.logger.fmtWarn(PreAuthorizer.messages[1], au.getUser(), origineIP);
                return false;
            }
        } else {
            // Logged at trace level only, and a null details object is logged through its own
            // message entry instead of a class name.
            PreAuthorizer.logger.fmtTrace(
                    PreAuthorizer.messages[0],
                    principal == null ? PreAuthorizer.messages[3] : principal.getClass().toString());
            // Without server auth details there are no granted roles to test, so the configuration
            // switch alone decides.
            return !configuration.isRoleCheckEnabled();
        }
        return true;
    }
    
    /**
     * Holds four format strings, indexed 0 to 3, filled once by the static block below.
     */
    private static final String[] messages;
    // decodes the packed message strings, in two parts with their own masks
    static {
        String[] dec = new String[4];
        int i = 0;
        String str = "";
        int sLen = str.length();
        int encBlockSize = 35;
        int cipherPos = -1;
        int mask = 107;
        boolean secondPart = false;
        if (str.isEmpty()) java.util.Arrays.fill(dec, ""); else
        while (true) {
            // Each block after the first is preceded by one character that gives its length. The
            // first block's length is set directly, so cipherPos starts at -1 and the increment
            // lands on index 0.
            cipherPos = cipherPos + 1;
            String encStr = str.substring(cipherPos, cipherPos + encBlockSize);
            char[] encChars = encStr.toCharArray();
            int clLen = encChars.length;
            for (int j = 0; clLen > j; j++) {
                char c1 = encChars[j];
                int a;
                switch (j % 7) {
                    case 0:
                        a = 72;
                        break;
                    case 1:
                        a = 61;
                        break;
                    case 2:
                        a = 53;
                        break;
                    case 3:
                        a = 22;
                        break;
                    case 4:
                        a = 120;
                        break;
                    case 5:
                        a = 107;
                        break;
                    default:
                        a = 123;
                }
                // Each char is XORed with the part's mask combined with one of seven keys chosen
                // by position modulo 7; for example, position 9 uses the case-2 key.
                encChars[j] = (char) (c1 ^ (mask ^ a));
            }
            encStr = new String(encChars);
            encStr = encStr.intern();
            dec[i++] = encStr;
            cipherPos = cipherPos + encBlockSize;
            if (cipherPos < sLen) {
                encBlockSize = str.charAt(cipherPos);
                continue;
            }
            // After the first packed string is used up, the loop restarts on the second one with
            // its own first length and mask, and finishing that part ends the loop.
            if (secondPart) {
                break;
            }
            str = "";
            sLen = str.length();
            encBlockSize = 87;
            cipherPos = -1;
            mask = 72;
            secondPart = true;
        }
        messages = dec;
    }
}
