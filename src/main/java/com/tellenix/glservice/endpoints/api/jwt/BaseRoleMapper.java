package com.tellenix.glservice.endpoints.api.jwt;

import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.UserRole;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

public abstract class BaseRoleMapper {

    private static final FormatLogger logger = FormatLogger.getLogger(BaseRoleMapper.class);

    @Autowired
    protected ServerConfiguration configuration;

    private static final Splitter ipSplitter = Splitter.on(com.google.common.base.CharMatcher.anyOf(""))
            .omitEmptyStrings()
            .trimResults();

    private static final Function<GrantedAuthority, String> authorityMapper = GrantedAuthority::getAuthority;

    private final Set<String> allRoles = Stream.of(UserRole.values()).map(Enum::name).collect(Collectors.toSet());

    private static final Set<String> knownAddresses;

    private static final String[] messages;

    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u000f';
        int keyBase = 95;
        boolean secondPart = false;
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 7;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 101;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (keyBase ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                // each further segment is preceded by its length
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // the remaining strings are encoded in a second part with another key
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u000e';
            keyBase = 122;
            position = -1;
        }
        messages = decoded;
    }

    public boolean checkRemoteAddress(GlsServerInstance instance, String remoteAddr) {
        return isIpWhitelisted(instance, configuration.getIpWhitelist(), remoteAddr);
    }

    protected BaseRoleMapper() {
        // Remove some roles from the set of all roles.
        this.allRoles.remove(messages[6]);
        this.allRoles.remove(messages[3]);
        this.allRoles.remove(messages[1]);
        this.allRoles.remove(messages[7]);
    }

    /**
     * Get a set of all roles.
     * @return A set of all roles.
     */
    public Set<String> getAllRoles() {
        return allRoles;
    }

    public Set<String> rolesWithSpecial(String withSpecialRole) {
        Set<String> roles = new HashSet<>(getAllRoles());
        roles.add(withSpecialRole);
        return roles;
    }

    protected Set<String> buildRoles(List<GrantedAuthority> roles) {
        Set<String> result = roles.stream().map(authorityMapper).collect(Collectors.toSet());
        if (!configuration.isCapabilityHidden()) {
            result.add(UserRole.ROLE_CAPABILITY.name());
        }
        return result;
    }

    static {
        knownAddresses = new HashSet<>(Arrays.asList(messages[8], messages[0], messages[2]));
    }

    private boolean matchesAddress(String whiteListEntry, String remoteAddress) {
        if (knownAddresses.contains(whiteListEntry) && knownAddresses.contains(remoteAddress))
            return true;

        return new IpAddressMatcher(whiteListEntry).matches(remoteAddress);
    }

    protected boolean isIpWhitelisted(GlsServerInstance instance, final String whiteList, final String remoteAddr) {
        boolean result = false;

        final String currentUser = SecurityHelper.getCurrentUser();
        if (StringUtils.isNotBlank(whiteList) && StringUtils.isNotBlank(remoteAddr)) {
            try {
                for (String entry : ipSplitter.split(whiteList)) {
                    result = matchesAddress(entry, remoteAddr);

                    if (currentUser == null) {
                        // only the first entry is checked
                        break;
                    }

                    if (result) {
                        logger.fmtTrace(messages[5], remoteAddr);
                        break;
                    }
                }
            } catch (IllegalArgumentException e) {
                logger.fmtError(messages[4], e.getMessage(), remoteAddr, whiteList);
            }
        }

        return result;
    }
}
