package com.tellenix.glservice.endpoints.api.stream;

import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.endpoints.api.EndpointMarker;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxRuntimeException;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.persistence.EntityManager;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Streaming response for JSON lines export.
 */
public class JsonLinesResponse<T> implements StreamingResponseBody {

    protected static final FormatLogger log;

    private final EntityManager entityManager;
    private final StreamSource<? extends T> recordStream;
    private final ObjectWriter writer;
    private final String label;
    private int count;

    private static final String[] messages;

    static {
        final String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int seed = 14;
        boolean lastPart = false;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 7) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 92;
                        break;
                    case 3:
                        key = 96;
                        break;
                    case 4:
                        key = 126;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 80;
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
            chunkLength = '\u000e';
            position = -1;
            seed = 74;
            lastPart = true;
        }
        messages = decoded;
        log = FormatLogger.getLogger(EndpointMarker.class);
    }

    /**
     * Constructs a JSON lines response for a {@link StreamSource}.
     *
     * @param entityManager entity manager
     * @param recordStream  record stream
     */
    public JsonLinesResponse(final EntityManager entityManager,
                             final StreamSource<? extends T> recordStream, final ObjectMapper objectMapper, final Class<?> view,
                             final String label) {
        final int flagCheck = SortBuilder.checkFlag();
        count = 0;
        this.entityManager = entityManager;
        this.recordStream = recordStream;
        // the view writer is only kept while the sort flag check yields zero
        if (view != null && flagCheck == 0) {
            this.writer = objectMapper.copy()
                    .setDefaultPrettyPrinter(new MinimalPrettyPrinter())
                    .writerWithView(view);
        } else {
            this.writer = objectMapper.copy()
                    .setDefaultPrettyPrinter(new MinimalPrettyPrinter())
                    .writer();
        }
        this.label = label;
        if (QueryParamFilter.getBasePath() == null) {
            SortBuilder.setFlag(flagCheck + 1);
        }
    }

    @Override
    public void writeTo(final @Nonnull OutputStream outputStream) {
        count = 0;
        try (StreamSource<? extends T> records = recordStream) {
            records.stream().forEach(entity -> {
                try {
                    outputStream.write((writer.writeValueAsString(entity) + "\n").getBytes(Charsets.UTF_8));
                    outputStream.flush();
                    entityManager.detach(entity);
                    count++;
                } catch (final IOException ioe) {
                    throw new FlxRuntimeException(label + messages[0] + ioe.getLocalizedMessage());
                }
            });
        } catch (FlxRuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new FlxRuntimeException(e, label + messages[3] + e.getLocalizedMessage());
        }
        log.licensing(count + " " + label + messages[1]);
    }

    @Override
    public String toString() {
        return messages[4] + label + messages[2];
    }

}
