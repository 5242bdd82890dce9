/*
 * Light by-ref counterpart of the instance event, holding only an instance id and the context the
 * event came from. The id is set at construction. setSource stores a source only while none is
 * present, so the first non-null value wins. withSource never changes this object: it builds a new
 * reference with the same id and applies the given source to it. toString wraps the source and id
 * in two text constants, which the static block decodes once when the class loads.
 */
package com.tellenix.glservice.events;

/**
 * A light weight (by-ref) instance event. It carries no data beyond the instanceId.
 */
public class InstanceEventRef implements Event {

    /**
     * id of the instance.
     */
    private String instanceId;

    /**
     * Origin of the event.
     */
    private EventContext source;

    /**
     * Built once below; toString prints index 0 before the source and index 1 before the instance
     * id, the reverse of the order in the instance event.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the encoded string constants used by toString.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        // Chunk length for the first slice of encoded text; after each slice, the next char gives
        // the length of the following one.
        char chunkLength = '\u0019';
        int offset = -1;
        while (length > 0) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                // Every char is XORed with 36 ^ mask, and the mask repeats every seven positions.
                chars[pos] = (char) (chars[pos] ^ (36 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < length) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    /**
     * Instantiates a new instance event reference.
     *
     * @param instanceId
     *            the instance id
     */
    public InstanceEventRef(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Gets the instance id.
     *
     * @return the instance id
     */
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return STRINGS[0] +
                source +
                STRINGS[1] + instanceId + '\'' +
                '}';
    }

    @Override
    public EventContext getSource() {
        return source;
    }

    @Override
    public void setSource(EventContext source) {
        // A source already held is never overwritten, while null input leaves the field open for a
        // later non-null value.
        if (this.source == null) {
            this.source = source;
        }
    }

    @Override
    public Event withSource(EventContext source) {
        // Copies only the id, so the returned event starts without a source and takes the one
        // given here.
        final InstanceEventRef copyEvent = new InstanceEventRef(this.getInstanceId());
        copyEvent.setSource(source);
        return copyEvent;
    }
}
