package com.tellenix.lm.binary;

import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link HostIdType#TOLERANT} host id: a weighted set of machine properties and the share of
 * their weight that has to match, so that a machine keeps its identity when some of its
 * properties change.
 * <p>
 * The value is hex text of these bytes:
 * <ul>
 * <li>the format version, 1;</li>
 * <li>the ratio: the percentage of the total weight that has to match, 1 to 100;</li>
 * <li>the number of elements, at least 1;</li>
 * <li>each element: its host id type id, its weight (1 to 255), the length of its value and the
 * value, UTF-8, not empty.</li>
 * </ul>
 * An element's type has to name a single property of a machine (not UNKNOWN, ANY, COMPOSITE or
 * TOLERANT), no element may occur twice (same type and value, as {@link HostId#equals} compares
 * them), and nothing may follow the last element. The value is kept as given.
 */
public class TolerantHostId extends HostId {

    /** Format version of the value. */
    private static final int VERSION = 1;

    /** Version, ratio and element count. */
    private static final int HEADER_LENGTH = 3;

    /**
     * Reads and checks a tolerant host id value.
     *
     * @param value hex text of the encoded elements
     *
     * @throws FlxException if the value is no valid tolerant host id; the key is one of the
     *                      {@code Errors.TOLERANT_*} keys
     */
    public TolerantHostId(String value) throws FlxException {
        super(value, HostIdType.TOLERANT);
        parse(value);
    }

    // Support methods

    /**
     * Checks the value as the class comment describes.
     */
    private static void parse(String value) throws FlxException {
        if (value == null || value.trim().length() == 0) {
            throw new FlxException(Errors.TOLERANT_BAD_SOURCE, value);
        }
        // Pairs of hex digits only: fromHex alone would also take signs such as "+1".
        String hex = value.trim();
        byte[] bytes = hex.matches("([0-9a-fA-F]{2})+") ? StringUtil.fromHex(hex) : null;
        if (bytes == null) {
            throw new FlxException(Errors.TOLERANT_BAD_ENCODING, value);
        }
        if (bytes.length < HEADER_LENGTH) {
            throw new FlxException(Errors.TOLERANT_TOO_SHORT, value);
        }
        int version = bytes[0] & 0xff;
        if (version != VERSION) {
            throw new FlxException(Errors.TOLERANT_BAD_VERSION, version);
        }
        int ratio = bytes[1] & 0xff;
        if (ratio < 1 || ratio > 100) {
            throw new FlxException(Errors.TOLERANT_BAD_RATIO, ratio);
        }
        int count = bytes[2] & 0xff;
        if (count == 0) {
            throw new FlxException(Errors.TOLERANT_TOO_SHORT, value);
        }

        Set<HostId> elements = new HashSet<>();
        int offset = HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            // Type, weight and value length come before the value itself.
            if (offset + 3 > bytes.length) {
                throw new FlxException(Errors.TOLERANT_TRUNCATED, value);
            }
            int typeId = bytes[offset] & 0xff;
            int weight = bytes[offset + 1] & 0xff;
            int length = bytes[offset + 2] & 0xff;
            offset += 3;

            HostIdType type = HostIdType.findId(typeId);
            if (type == null || type == HostIdType.UNKNOWN || type == HostIdType.ANY
                    || type == HostIdType.COMPOSITE || type == HostIdType.TOLERANT) {
                throw new FlxException(Errors.TOLERANT_BAD_TYPE, typeId);
            }
            if (weight == 0) {
                throw new FlxException(Errors.TOLERANT_BAD_WEIGHT, weight);
            }
            if (length == 0) {
                throw new FlxException(Errors.TOLERANT_BAD_VALUE, type);
            }
            if (offset + length > bytes.length) {
                throw new FlxException(Errors.TOLERANT_TRUNCATED, value);
            }
            String elementValue = new String(bytes, offset, length, StandardCharsets.UTF_8);
            offset += length;

            if (!elements.add(new HostId(type, elementValue))) {
                throw new FlxException(Errors.TOLERANT_DUPLICATE_ELEMENT, new HostId(type, elementValue));
            }
        }
        if (offset != bytes.length) {
            throw new FlxException(Errors.TOLERANT_EXTRA_DATA, value);
        }
    }
}
