/*
 * Carries the id of one instance as an event, together with the context it came from. The id is
 * fixed at construction. The source is attached later in one of two ways: setSource records it
 * only while none is held, and withSource leaves this event untouched and returns a fresh copy
 * with the same id and the given source. toString prints the source and the id between text
 * constants that the static block decodes once, when the class loads.
 */
package com.tellenix.glservice.events;

public class InstanceEvent implements Event {
    /**
     * The id of the instance.
     */
    private final String instanceId;

    /**
     * Origin of the event.
     */
    private EventContext source;

    /**
     * Filled once by the static block below; toString prints index 1 before the source and index 0
     * before the instance id.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the encoded string constants used by toString.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        // The encoded text is read as chunks: the first has this fixed length, and each later
        // chunk's length is the char just before it, which is why offset is advanced by one at the
        // top of the loop.
        char chunkLength = '\u0019';
        int offset = -1;
        while (length > 0) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                // Each char is XORed with 100 ^ mask, and the mask cycles through seven values by
                // position, so positions 0, 7 and 14 share one key.
                chars[pos] = (char) (chars[pos] ^ (100 ^ mask));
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
     * Instantiates a new instance event.
     *
     * @param instanceId
     *            the instance id
     */
    public InstanceEvent(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Gets the id of the instance.
     *
     * @return the id of the instance
     */
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return STRINGS[1] +
                source +
                STRINGS[0] + instanceId + '\'' +
                '}';
    }

    @Override
    public EventContext getSource() {
        return source;
    }

    @Override
    public void setSource(EventContext source) {
        // Only the first non-null source is kept, and later calls are ignored; a null argument
        // leaves the field unset, so a later call can still set it.
        if (this.source == null) {
            this.source = source;
        }
    }

    @Override
    public Event withSource(EventContext source) {
        final InstanceEvent copyEvent = new InstanceEvent(this.getInstanceId());
        copyEvent.setSource(source);
        return copyEvent;
    }
}
