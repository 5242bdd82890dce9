/*
 * Matches HostId values against one configured host id. The constructor parses the configured
 * string into a HostId, then picks exact mode or pattern mode: pattern mode keeps a StringMatcher
 * built from the parsed value. matches, isPattern and getValue all read the hostId and matcher
 * fields, which are set once in the constructor and never changed.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.Matcher;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import org.apache.commons.lang3.StringUtils;

public class HostIdMatcher implements Matcher<HostId> {

    private final static FormatLogger log = FormatLogger.getLogger(HostIdMatcher.class);
    /**
     * Null means exact-equality mode; non-null means pattern mode, which is what isPattern
     * reports.
     */
    private final StringMatcher matcher;
    private final HostId hostId;
    private final static String PARSE_WARNING_FORMAT;

    static {
        // Decodes the warning format logged when the host id type cannot be parsed
        char[] chars = "".toCharArray();
        int i = 0;
        // Each character is XORed with 18 XOR a key picked by index mod 7, so index 8 uses the
        // case 1 key, 14.
        if (chars.length > 0) do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 67;
                    break;
                case 4:
                    key = 117;
                    break;
                case 5:
                    key = 97;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (18 ^ key));
            i++;
        } while (i < chars.length);
        // Interned so the decoded format is a single shared instance.
        PARSE_WARNING_FORMAT = new String(chars).intern();
    }

    public HostIdMatcher(final String hostIdString) {
        hostId = parseHostId(hostIdString);
        // Blank input always selects exact mode; otherwise a temporary StringMatcher decides
        // whether the parsed value is a pattern.
        if (!StringUtils.isBlank(hostIdString) && new StringMatcher(hostId.getValue()).isPattern()) {
            matcher = new StringMatcher(hostId.getValue(), isSupportedType());
        } else {
            matcher = null;
        }
    }

    /**
     * Tries a typed parse when the split gives more than two parts; if that throws
     * IllegalArgumentException, logs a warning and falls back to HostId.valueOf on the whole
     * string.
     */
    private HostId parseHostId(final String hostIdString) {
        final String[] parts = hostIdString.split("");
        if (parts.length > 2) {

            // The last part names the host id type, the rest is the value
            final String typeString = parts[parts.length - 1];
            // Drops the type text and the one character before it, so a 20-character input with a
            // 7-character type keeps the first 12 characters.
            String value = hostIdString.substring(0, hostIdString.length() - typeString.length() - 1);
            try {

                final SharedConstants.HostIdType type = SharedConstants.HostIdType.parse(typeString);
                HostId hostId = HostId.newInstance(type, value);
                return hostId;
            } catch (IllegalArgumentException e) {
                log.fmtWarn(PARSE_WARNING_FORMAT, hostIdString);
            }
        }

        HostId hostId = HostId.valueOf(hostIdString);
        return hostId;
    }

    @Override
    public boolean matches(HostId hostId) {
        if (hostId == null) {
            return false;
        }

        if (matcher == null) {
            if (this.hostId != null) {
                boolean b = this.hostId.equals(hostId);
                return b;
            } else {
                return false;
            }
        }

        // In pattern mode the types must still be equal; only the value is matched against the
        // pattern.
        return (this.hostId.getType() == hostId.getType()) && matcher.matches(hostId.getValue());
    }

    @Override
    public boolean isPattern() {
        boolean b = matcher != null;
        return b;
    }

    @Override
    public HostId getValue() {
        return hostId;
    }

    private boolean isSupportedType() {
        if (hostId == null) {
            return false;
        }

        // Only the listed types return true; any other type falls through to false.
        switch (hostId.getType()) {
            case LONGHOSTID:
            case ETHERNET:
            case FLEXID7:
            case FLEXID8:
            case FLEXID9:
            case FLEXID10:
            case INTERNET6:
            case VSN:
            case VM_UUID:
            case USER:
            case CONTAINER_ID:
                return true;
        }

        return false;
    }


}
