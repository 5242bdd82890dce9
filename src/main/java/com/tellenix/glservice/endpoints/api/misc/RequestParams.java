/*
 * Holds a servlet request's parameters in a map keyed by lower-cased names, optionally rejects
 * names a QueryParamFilter does not know, and offers typed getters over the map. Instances come
 * only from create, createDefault or queryPageOf, which collect all parameters first and then run
 * the filter; lookups lower-case their key too, so names match regardless of case. Log formats and
 * error arguments come from the static messages table.
 */
package com.tellenix.glservice.endpoints.api.misc;

import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public class RequestParams {

    private final Map<String, String[]> params = new HashMap<>();

    private static final FormatLogger log = FormatLogger.getLogger(RequestParams.class);
    
    private void logRequest(HttpServletRequest request, String unknownParams) {
        if(log.isDebugEnabled()) {
            String path = request.getRequestURI();
            String query = request.getQueryString();
            String method = request.getMethod();
            if(query != null)
                path += '?' + query;
            // Runs only with debug logging on, so the path and query are not assembled otherwise;
            // the format receives the unknown names, the HTTP method and the path with its query.
            log.fmtDebug(messages[2], unknownParams, method, path);
        }        
    }
    
    private RequestParams(HttpServletRequest request, QueryParamFilter filter) throws FlxException {
        collectParams(request);
        if(null != filter){
            // The filter sees the already lower-cased names. Any unknown name is logged and fails
            // creation with messages[4] and the names joined by commas, such as "foo,bar".
            List<String> invalidKeys = filter.findUnknownKeys(params);
            if(invalidKeys != null && !invalidKeys.isEmpty()) {
                final String info = StringUtils.collectionToCommaDelimitedString(invalidKeys);
                logRequest(request, info);
                throw new ApiException(messages[4], info);
            }
        }
    }
    
    public static QueryPage queryPageOf(HttpServletRequest request) throws FlxException {
        return create(request, QueryParamFilter.paginated).getQueryPage();
    }

    /** 
     * Creates a new parameter object.
     * @return a new parameter object
     */
    public static RequestParams createDefault(HttpServletRequest request) throws FlxException {
        return create(request, QueryParamFilter.unpaginated);
    }
    
    public static RequestParams create(HttpServletRequest request, QueryParamFilter validator) throws FlxException {
        return new RequestParams(request, validator);
    }

    private void collectParams(HttpServletRequest request) {
        Iterator<Map.Entry<String, String[]>> itr = request.getParameterMap().entrySet().iterator();
        Map.Entry<String, String[]> pair;
        while(itr.hasNext()) {
            pair = itr.next();
            params.put(pair.getKey().toLowerCase(Locale.ENGLISH), pair.getValue());
        }
    }

    public QueryPage getQueryPage() throws FlxException {
        return new QueryPage(this);
    }

    private boolean hasValue(String key) {
        if(params == null || !params.containsKey(key)) {
            return false;
        }
        final String[] values = params.get(key);
        return values != null && values.length > 0;
    }

    public String getStringOrDefault(String key, String defaultValue) {
        if (key == null) {
            // a parameter whose name is absent (hidden) reads as not given
            return defaultValue;
        }
        key = key.toLowerCase(Locale.ENGLISH);
        if(hasValue(key)) {
            final String[] values = params.get(key);
            // When a name repeats, the last value wins: with size=10 and size=20 this returns
            // "20".
            return values[values.length - 1];
        }
        return defaultValue;
    }
    
    public String getString(String key) {
        return getStringOrDefault(key, null);
    }

    public boolean getBoolean(String key) {
        String strBool = getString(key);
        if (strBool == null) {
            return false;
        }
        // A name given without a value, as in ?flag, counts as true; other text is true only if it
        // equals "true" ignoring case, so "yes" gives false.
        if (strBool.length() == 0) {
            return true;
        }
        return Boolean.valueOf(strBool);
    }
    
    public int getInt(String key) throws ApiException {
        // Absent reads as 0; a negative or non-numeric value raises ApiException.
        return getNonNegativeInt(key, 0);
    }
    
    public int getIntOrDefault(String key, int defaultValue) throws ApiException {
        String fromParamsStr = getString(key);
        if(fromParamsStr == null)
            return defaultValue;
        try {
            // Negative values are accepted here; NumberFormatException is a subclass of
            // IllegalArgumentException, so the catch below turns bad text into messages[0].
            return Integer.parseInt(fromParamsStr);
        } catch (IllegalArgumentException e) {
            throw new ApiException(messages[0], key);
        }
    }
    
    public int getNonNegativeInt(String key, int defaultValue) throws ApiException {
        final String valStr = getString(key);
        if (valStr == null) {
            return defaultValue;
        }
        try {
            int val = Integer.parseInt(valStr);
            if (val < 0) {
                throw new ApiException(messages[5], key);
            }
            return val;
        } catch (NumberFormatException e) {
            // Text that is not an int, including values beyond the int range such as 2147483648,
            // lands here with messages[1].
            throw new ApiException(messages[1], key);
        }
    }
    
    public String getCleanString(String key) {
        String fromParamsStr = getStringOrDefault(key, null);
        // messages[3] is used as a regular expression, and every match is removed.
        return fromParamsStr != null ? fromParamsStr.replaceAll(messages[3], "") : null;
    }
    
    private static final String[] messages;
    
    public static void setKeyTable(String[] keyTable) {
        RequestParams.keyTable = keyTable;
    }
    public static String[] getKeyTable() {
        return keyTable;
    }
    private static String[] keyTable;
    
    static {
        // Decodes the packed string table: each segment holds length-prefixed chunks.
        String[] decoded = new String[6];
        int count = 0;
        setKeyTable(null);
        String[] segments = {"", ""};
        // Each segment's first chunk has the length given here; every later chunk's length is
        // taken from the one character before it. An empty segment is skipped and its slots stay
        // null.
        int[] firstLengths = {30, 28};
        int[] seeds = {45, 37};
        for (int seg = 0; seg < segments.length; seg++) {
            String packed = segments[seg];
            int pos = 0;
            int len = firstLengths[seg];
            if (packed.isEmpty()) continue;
            while (true) {
                char[] ch = packed.substring(pos, pos + len).toCharArray();
                for (int k = 0; k < ch.length; k++) {
                    // Each character is XORed with its segment's seed and one of seven constants
                    // chosen by its index modulo 7.
                    ch[k] = (char) (ch[k] ^ (seeds[seg] ^ (k % 7 == 0 ? 105 :
                                                           k % 7 == 1 ? 32 :
                                                           k % 7 == 2 ? 81 :
                                                           k % 7 == 3 ? 87 :
                                                           k % 7 == 4 ? 102 :
                                                           k % 7 == 5 ? 81 : 24)));
                }
                decoded[count++] = new String(ch).intern();
                pos += len;
                if (pos >= packed.length()) {
                    break;
                }
                len = packed.charAt(pos);
                pos++;
            }
        }
        messages = decoded;
    }
}
