/*
 * Builds Spring Data JPA specifications that match client entities by host identifier, comparing
 * an attribute whose name comes from a string table built once when the class loads. The static
 * initializer reads a packed string in length-prefixed chunks, XOR-decodes each chunk and stores
 * the results in order in STRINGS, which byHostId then indexes. Class initialization finishes
 * before any specification can run, so the table is filled before a lambda reads it.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.types.GlsHostIdImplementation;

import org.springframework.data.jpa.domain.Specification;

class GlsClientSpecificationFactory implements GlsClientSpecificationSource {
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The first chunk's length is preset here; after each chunk, the character that follows it
        // gives the next chunk's length.
        char chunkLength = '\u001e';
        int offset = -1;
        outer: while (true) {
            int key = 7;
            offset++;
            // Stops once the next chunk would run past the end of packed, leaving any unfilled
            // slots of the array null.
            if (offset + chunkLength > packedLength) { STRINGS = decoded; break; }
            String chunk = packed.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            // In the first pass (mode -1), running out of input switches to a
                            // second packed source with key 17 and mode 0; in mode 0, running out
                            // ends the whole loop.
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '1';
                                offset = -1;
                                break;
                        }
                        key = 17;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 26;
                            break;
                        case 1:
                            mask = 104;
                            break;
                        case 2:
                            mask = 111;
                            break;
                        case 3:
                            mask = 81;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 113;
                            break;
                        default:
                            mask = 82;
                            break;
                    }
                    // Each character is XORed with key XOR a mask that repeats every seven
                    // positions, so the same character shifts differently depending on its
                    // position in the chunk.
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Private, so instances can only be created from inside this class.
     */
    private GlsClientSpecificationFactory() {
    }

    @Override
    public Specification<GlsClientEntity> byHostId(final String hostId) {
        return (root, query, builder) -> {
            final GlsHostIdImplementation target = GlsHostIdImplementation.parse(hostId);

            // Parsing runs inside the lambda, so it repeats each time a predicate is built, and a
            // parse failure shows up when the specification is applied rather than when byHostId
            // returns.
            return builder.equal(root.get(STRINGS[7]), target);
        };
    }
}
