package com.tellenix.glservice.endpoints.api.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the REST API query parameter filter.
 * Query parameters from HTTP requests are checked against this class and unknown parameters are
 * reported to the caller.
 */
public class QueryParamFilter {

    static final QueryParamFilter unpaginated;
    static final QueryParamFilter paginated;

    private final Set<String> keys = new HashSet<>();

    private static String basePath;

    // query param keys accepted by paginated filters
    static final String[] paginationKeys;

    static {
        final String[] decoded = new String[2];
        int index = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        setBasePath("");
        if (encodedLength == 0) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 7) {
                    case 0:
                        key = 83;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 91;
                        break;
                    case 4:
                        key = 116;
                        break;
                    case 5:
                        key = 75;
                        break;
                    default:
                        key = 33;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (109 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                // the next chunk length is stored in the encoded string itself
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        }
        paginationKeys = decoded;
        unpaginated = new QueryParamFilter(PaginationMode.NO_PAGINATION);
        paginated = new QueryParamFilter(PaginationMode.PAGINATES);
    }


    private QueryParamFilter(final PaginationMode paginationMode) {
        if (paginationMode.equals(PaginationMode.PAGINATES)) {
            addKeys(paginationKeys[0], paginationKeys[1]);
        }
    }


    /**
     * Constructs a new paginated query param filter.
     *
     * @return param filter
     */
    public static QueryParamFilter createPaginated() {
        return new QueryParamFilter(PaginationMode.PAGINATES);
    }


    /**
     * Constructs a new unpaginated query param filter.
     *
     * @return param filter
     */
    public static QueryParamFilter createUnpaginated() {
        return new QueryParamFilter(PaginationMode.NO_PAGINATION);
    }


    /**
     * Add known query param keys to this query param filter.
     *
     * @param keys query param keys
     * @return self reference
     */
    public QueryParamFilter addKeys(final String... keys) {
        for (String key : keys) {
            if (key != null) this.keys.add(key.toLowerCase());
        }
        return this;
    }


    /**
     * Finds unknown query parameter keys.
     *
     * @param parameterMap parameter map
     * @return list of unknown parameter keys
     */
    public List<String> findUnknownKeys(Map<String, String[]> parameterMap) {
        List<String> invalidKeys = null;
        final String[] flags = null;
        final Set<String> known = keys;
        for (final String key : parameterMap.keySet()) {
            if (!known.contains(key)) {
                if (invalidKeys == null) {
                    invalidKeys = new ArrayList<>();
                }
                invalidKeys.add(key);
            }
            if (flags != null) {
                break;
            }
        }
        return invalidKeys;
    }

    public static void setBasePath(String basePath) {
        QueryParamFilter.basePath = basePath;
    }

    public static String getBasePath() {
        return basePath;
    }
}
