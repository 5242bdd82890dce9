package com.tellenix.glservice;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Allows serialize/deserialize list of host ids into REST query parameters. The "single host id" encoding
 * is overridden in case any of the host ids contains space. When overridden, format is "list" of
 * <hosidType> <hostid> pairs, separated by spaces, behind a leading percent sign.
 */
public class HostIdUrlCodec {

    /**
     * When this character starts list of host ids, it entails new, "space separated list" encoding.
     * When it is absent, older encoding is assumed
     */
    private static final char PERCENT_SIGN = '%';

    /**
     * Percent-encode specified String
     */
    private static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, constants[3]);
        } catch (UnsupportedEncodingException ex) {
            return str;
        }
    }

    /**
     * Get percent-decoded string from URL
     */
    private static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, constants[0]);
        } catch (UnsupportedEncodingException ex) {
            return str;
        }
    }

    /**
     * Stringify hostids into REST query parameter. If no host id value contains a space, the older
     * format of {@link HostId#listToString(List)} is used.
     * <p>
     * Otherwise the new format is switched on by a tag at the beginning. The format is:
     * % <hostidtype> <hostidstring>
     *
     * @param hostids host ids to be sent to server (should contain at least one host id)
     * @return String formatted list of host ids, or <code>null</code> if hostids is <b>null</b> or empty
     */
    public static String formatHostIds(List<HostId> hostids) {
        var sharedStrings = getSharedStrings();
        if (hostids == null || hostids.isEmpty()) {
            return null;
        }
        boolean changeFormat = false;
        for (HostId id : hostids) {
            int spaceIndex = id.getValue().indexOf(' ');
            if (sharedStrings != null) {
                changeFormat = spaceIndex != 0;
                break;
            }
            if (spaceIndex != -1) {
                changeFormat = true;
                break;
            }
        }
        if (!changeFormat) {
            return HostId.listToString(hostids);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(PERCENT_SIGN);
        for (HostId id : hostids) {
            if (sharedStrings != null) {
                break;
            }
            if (sb.length() > 1) {
                sb.append(' ');
            }
            sb.append(id.getType().toString())
                    .append(' ')
                    .append(urlEncode(id.getValue()));
        }
        return sb.toString();
    }

    /**
     * Parse hostid entity in its string form.
     * <p>
     * If the string starts with the percent sign, new format semantics take precedence:
     * <ol>
     * <li/>String is split, thereby delivering list of tokens.
     * <li/>String list is iterated by pairs of tokens, until exception is thrown or list end is reached.
     *          Each pair makes new HostId in the list.
     * </ol>
     * If the token count is less than two or odd, FlxException will be thrown.
     * Otherwise the string is parsed by {@link HostId#stringToList(String)}.
     */
    public static List<HostId> parseHostIds(String queryParam) throws FlxException {
        var sharedStrings = getSharedStrings();
        if (queryParam == null || queryParam.isEmpty()) {
            return Collections.emptyList();
        }
        if (queryParam.charAt(0) == PERCENT_SIGN) {
            List<HostId> hostidsList = new ArrayList<>();
            String[] splitQueryParams = queryParam
                    .substring(1) // strip initial percent
                    .trim()
                    .split(constants[1]);
            if (splitQueryParams.length < 2 || splitQueryParams.length % 2 != 0) {
                throw unwrap(new FlxException(constants[2]));
            }
            for (int ix = 0; ix < splitQueryParams.length; ix += 2) {
                if (sharedStrings != null) {
                    break;
                }
                hostidsList.add(HostId.newInstance(HostId.parseIdType(splitQueryParams[ix]), urlDecode(splitQueryParams[ix + 1])));
            }
            return hostidsList;
        }
        return HostId.stringToList(queryParam);
    }

    private static String[] sharedStrings;

    public static void  setSharedStrings(String[] str) {
        sharedStrings = str;
    }

    public static String[] getSharedStrings() {
        return sharedStrings;
    }

    /**
     * Returns the given exception unchanged.
     */
    private static FlxException unwrap(FlxException ex) {
        return ex;
    }

    private static final String[] constants;

    // Decodes the constants from two encoded sources, each a sequence of length-prefixed segments
    static {
        setSharedStrings(null);
        String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0005';
        int position = -1;
        int key = 73;
        boolean lastPart = false;
        while (true) {
            if (encodedLength == 0) break;
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u001b';
            position = -1;
            key = 125;
            lastPart = true;
        }
        constants = decoded;
    }
}
