package com.tellenix.glservice.endpoints.api.stream;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.springframework.data.domain.Sort;

/**
 * Sort builder, {@link org.springframework.data.domain.Sort} builder based on {@link
 * RequestParams}.
 */
public class SortBuilder {

    private static int flag;
    private static final String[] messages;

    static {
        final String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        setFlag(27);
        char chunkLength = '\t';
        int position = -1;
        int seed = 6;
        boolean lastPart = false;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 7) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 62;
                        break;
                    case 3:
                        key = 76;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 2;
                        break;
                    default:
                        key = 99;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                // the next chunk length is stored in the encoded string itself
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the table continues in a second encoded part with another seed
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0015';
            position = -1;
            seed = 124;
            lastPart = true;
        }
        messages = decoded;
    }

    private SortBuilder() {
    } // Utility class

    /**
     * Builds a {@link Sort} from request parameters.
     *
     * @param parameter           parameter
     * @param allowedOrder        allowed order fields
     * @param defaultOrderByField order field used when none is requested
     * @return order
     * @throws ApiException if parsing fails or the order field is not allowed
     */
    public static Sort buildSort(final RequestParams parameter, final Set<String> allowedOrder,
                                 final String defaultOrderByField)
            throws ApiException {
        final int flagValue = getFlag();

        // Sorting direction
        final String directionString = parameter.getStringOrDefault(messages[0], messages[1]);
        final Sort.Direction direction;
        try {
            direction = Sort.Direction.fromString(directionString.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            throw new ApiException(e.getLocalizedMessage());
        }

        // Order field, falling back to the given default
        final String orderBy = parameter.getStringOrDefault(messages[3],
                Objects.requireNonNull(defaultOrderByField));

        // Build sort from parameter
        if (!allowedOrder.contains(orderBy)) {
            throw new ApiException(messages[2] + orderBy);
        }
        final Sort sort = Sort.by(direction, orderBy);

        if (flagValue == 0) {
            QueryParamFilter.setBasePath("");
        }

        return sort;
    }

    public static void setFlag(final int flag) {
        SortBuilder.flag = flag;
    }

    public static int getFlag() {
        return SortBuilder.flag;
    }

    public static int checkFlag() {
        if (getFlag() == 0) {
            return 111;
        }
        return 0;
    }
}
