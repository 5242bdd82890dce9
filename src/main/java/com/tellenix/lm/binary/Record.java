package com.tellenix.lm.binary;

import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A binary message: a sequence of property maps, each written as one frame.
 *
 * <p>
 * Frame: the version byte {@link #FORMAT_VERSION}, the body length (int), the body, and the
 * CRC-8 of the body ({@link Crc8Checksummer}). Body: the message type id (short, -1 for none),
 * then the properties. Properties: a count (short), then for each a name id (short), a type tag
 * (byte) and the value: int 4 bytes, long 8 bytes, string and binary an int length and the bytes
 * (strings UTF-8), struct a nested property list, dictionary an int length and
 * {@link Dictionary#toByte(Dictionary)}, null nothing.
 *
 * <p>
 * A signature is a {@link PropName#SIGNATURE} struct of the map it signs, holding the
 * {@link PropName#SIGNATURE_SOURCE} id and the {@link PropName#SIGNATURE_VALUE}. It covers the
 * message type and the other properties, as written.
 */
public class Record {

    /**
     * How {@link #toString(PrintMode)} lays out the properties.
     */
    public enum PrintMode {
        /** One line. */
        COMPACT,
        /** One property a line, structs indented. */
        PRETTY
    }

    /**
     * A message that can't be read: its key is one of the {@code Errors.BINARY_*} keys or the
     * caller's own.
     */
    public static class ParseException extends FlxException {

        public ParseException(String key) {
            super(key);
        }

        public ParseException(String key, Object... arguments) {
            super(key, arguments);
        }

        public ParseException(Throwable cause, String key) {
            super(cause, key);
        }
    }

    /** Version byte that starts every frame. */
    public static final int FORMAT_VERSION = 1;

    private static final int TYPE_NULL = 0;
    private static final int TYPE_INT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_BINARY = 4;
    private static final int TYPE_STRUCT = 5;
    private static final int TYPE_DICTIONARY = 6;

    /** Smallest body: a message type and a property count. */
    private static final int MIN_BODY = 4;

    private static final String ENCODING = "UTF-8";

    /**
     * The value that a property set by {@link PropertyMap#setNullValue(PropName)} holds.
     */
    private static final Object NULL_VALUE = new Object();

    /**
     * Named, typed, possibly repeated values, and the signatures over them.
     */
    public static class PropertyMap {

        private Map<PropName, List<Object>> values;

        private PropMessageType[] messageType;

        public PropertyMap() {
            values = new LinkedHashMap<>();
            messageType = new PropMessageType[1];
        }

        /**
         * A view of the given map: both read and write the same values.
         */
        protected PropertyMap(PropertyMap map) {
            values = map.values;
            messageType = map.messageType;
        }

        /**
         * Reads one frame from the bytes.
         */
        public PropertyMap(byte[] bytes) throws ParseException {
            this();
            PropertyMap read = readFrame(new ByteArrayInputStream(bytes));
            if (read == null) {
                throw new ParseException(Errors.BINARY_IMPOSSIBLY_SMALL);
            }
            values = read.values;
            messageType = read.messageType;
        }

        // Message type

        public PropMessageType getMessageType() {
            return messageType[0];
        }

        public void setMessageType(PropMessageType type) {
            messageType[0] = type;
        }

        public boolean isMessageType(PropMessageType type) {
            return messageType[0] == type;
        }

        /**
         * Stamps this library's version on a new envelope.
         */
        public void initialize() {
            FneVersion version = new FneVersion();
            setIntValue(PropName.FNE_VERSION_MAJOR, version.getMajorVersion());
            setIntValue(PropName.FNE_VERSION_MINOR, version.getMinorVersion());
            setIntValue(PropName.FNE_VERSION_MAINT, version.getMaintenanceVersion());
        }

        /**
         * Sets the message time of a new envelope to now, in milliseconds.
         */
        public void initializeDefaults() {
            setTimestampValue(PropName.MESSAGE_TIME, new Timestamp(System.currentTimeMillis(), PropTimeUnits.MILLISECONDS));
        }

        public FneVersion readFneVersion() {
            return new FneVersion(this);
        }

        public FneVersion getFneVersion() {
            return readFneVersion();
        }

        // Presence

        public boolean haveValue(PropName name) {
            List<Object> list = values.get(name);
            return list != null && !list.isEmpty();
        }

        public void removeValue(PropName name) {
            removeValue(name, 0);
        }

        /**
         * Removes the value at the index among the values of the name, if there is one.
         */
        public void removeValue(PropName name, int index) {
            List<Object> list = values.get(name);
            if (list != null && index >= 0 && index < list.size()) {
                list.remove(index);
            }
            if (list != null && list.isEmpty()) {
                values.remove(name);
            }
        }

        /**
         * @return the number of values held
         */
        public int size() {
            int count = 0;
            for (List<Object> list : values.values()) {
                count += list.size();
            }
            return count;
        }

        public void removeAllValues(PropName name) {
            values.remove(name);
        }

        public void setNullValue(PropName name) {
            set(name, NULL_VALUE);
        }

        // Numbers

        public int getIntValue(PropName name) {
            Object value = first(name);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        public void setIntValue(PropName name, int value) {
            set(name, Integer.valueOf(value));
        }

        public void addIntValue(PropName name, int value) {
            add(name, Integer.valueOf(value));
        }

        public Integer getIntegerValue(PropName name) {
            Object value = first(name);
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
        }

        /**
         * A null value removes the property.
         */
        public void setIntegerValue(PropName name, Integer value) {
            if (value == null) {
                removeAllValues(name);
            } else {
                setIntValue(name, value.intValue());
            }
        }

        public long getLongValue(PropName name) {
            Object value = first(name);
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }

        public void setLongValue(PropName name, long value) {
            set(name, Long.valueOf(value));
        }

        // Strings

        /**
         * @return the first string, or "" when there is none
         */
        public String getStringValue(PropName name) {
            String value = getStringValueOrNull(name);
            return value == null ? "" : value;
        }

        public String getStringValueOrNull(PropName name) {
            Object value = first(name);
            return value instanceof String ? (String) value : null;
        }

        /**
         * @return all strings, an empty array when there are none
         */
        public String[] getStringValues(PropName name) {
            List<String> result = new ArrayList<>();
            for (Object value : list(name)) {
                if (value instanceof String) {
                    result.add((String) value);
                }
            }
            return result.toArray(new String[0]);
        }

        /**
         * A null value removes the property.
         */
        public void setStringValue(PropName name, String value) {
            if (value == null) {
                removeAllValues(name);
            } else {
                set(name, value);
            }
        }

        public void addStringValue(PropName name, String value) {
            if (value != null) {
                add(name, value);
            }
        }

        // Binary

        public byte[] getBinaryValue(PropName name) {
            Object value = first(name);
            return value instanceof byte[] ? (byte[]) value : null;
        }

        /**
         * A null value removes the property.
         */
        public void setBinaryValue(PropName name, byte[] value) {
            if (value == null) {
                removeAllValues(name);
            } else {
                set(name, value);
            }
        }

        // Structs

        public PropertyMap getStructValue(PropName name) {
            Object value = first(name);
            return value instanceof PropertyMap ? (PropertyMap) value : null;
        }

        /**
         * @return all structs, or null when there are none
         */
        public PropertyMap[] getStructValues(PropName name) {
            List<PropertyMap> result = new ArrayList<>();
            for (Object value : list(name)) {
                if (value instanceof PropertyMap) {
                    result.add((PropertyMap) value);
                }
            }
            return result.isEmpty() ? null : result.toArray(new PropertyMap[0]);
        }

        /**
         * Replaces the property by a new, empty struct.
         *
         * @return the new struct
         */
        public PropertyMap setStructValue(PropName name) {
            PropertyMap struct = new PropertyMap();
            set(name, struct);
            return struct;
        }

        /**
         * A null value removes the property.
         */
        public void setStructValue(PropName name, PropertyMap value) {
            if (value == null) {
                removeAllValues(name);
            } else {
                set(name, value);
            }
        }

        /**
         * Adds a new, empty struct.
         *
         * @return the new struct
         */
        public PropertyMap addStructValue(PropName name) {
            PropertyMap struct = new PropertyMap();
            add(name, struct);
            return struct;
        }

        public void addStructValue(PropName name, PropertyMap value) {
            if (value != null) {
                add(name, value);
            }
        }

        // Compound values

        public Dictionary getDictionaryValue(PropName name) {
            Object value = first(name);
            return value instanceof Dictionary ? (Dictionary) value : null;
        }

        /**
         * A null dictionary removes the property.
         */
        public void setDictionaryValue(Dictionary dictionary, PropName name) {
            if (dictionary == null) {
                removeAllValues(name);
            } else {
                set(name, dictionary);
            }
        }

        public Timestamp getTimestampValue(PropName name) {
            PropertyMap struct = getStructValue(name);
            return struct == null ? null : new Timestamp(struct);
        }

        /**
         * A null timestamp removes the property.
         */
        public void setTimestampValue(PropName name, Timestamp time) {
            setStructValue(name, time == null ? null : time.toPropertyMap());
        }

        public StatusList getStatusList() {
            return new StatusList(this);
        }

        /**
         * Replaces the status items by those of the list.
         */
        public void setStatusList(StatusList statusList) {
            removeAllValues(PropName.STATUS_ITEM);
            if (statusList != null) {
                statusList.writeItems(this);
            }
        }

        // Signatures

        public boolean haveSignature(PropSigSource source) {
            return findSignature(source) != null;
        }

        /**
         * Signs the message type and properties as written, replacing any signature of the source.
         */
        public void addSignature(Signer signer, PropSigSource source) throws SignerException {
            signer.initSign();
            try {
                feed(signer);
            } catch (IOException e) {
                throw new SignerException(e, Errors.BINARY_WRITING_MESSAGE);
            }
            byte[] signature = signer.getSignature();
            if (signature == null) {
                throw new SignerException(Errors.NO_SIGNER);
            }
            PropertyMap old = findSignature(source);
            if (old != null) {
                list(PropName.SIGNATURE).remove(old);
            }
            PropertyMap struct = addStructValue(PropName.SIGNATURE);
            struct.setIntValue(PropName.SIGNATURE_SOURCE, source.getId());
            struct.setBinaryValue(PropName.SIGNATURE_VALUE, signature);
        }

        /**
         * @return whether a signature of the source is present and matches the message
         */
        public boolean isSignatureValid(Signer signer, PropSigSource source) throws SignerException {
            PropertyMap struct = findSignature(source);
            byte[] signature = struct == null ? null : struct.getBinaryValue(PropName.SIGNATURE_VALUE);
            if (signer == null || signature == null) {
                return false;
            }
            signer.initVerify();
            try {
                feed(signer);
            } catch (IOException e) {
                throw new SignerException(e, Errors.BINARY_WRITING_MESSAGE);
            }
            return signer.isSignatureValid(signature);
        }

        // Writing

        /**
         * Writes the message type and the properties.
         */
        public void writeTo(PropertyWriter out) throws IOException {
            out.writeShort(messageType[0] == null ? -1 : messageType[0].getId());
            writeProperties(out, true);
        }

        /**
         * @return this map as one frame
         */
        public byte[] getBytes() throws FlxException {
            try {
                ByteWriter body = new ByteWriter();
                writeTo(body);
                byte[] bytes = body.getBytes();
                Crc8Checksummer sum = new Crc8Checksummer();
                for (byte b : bytes) {
                    sum.append(b);
                }
                ByteWriter frame = new ByteWriter();
                frame.writeByte(FORMAT_VERSION);
                frame.writeInt(bytes.length);
                frame.writeBytes(bytes);
                frame.writeByte(sum.getSum());
                return frame.getBytes();
            } catch (IOException e) {
                throw new FlxException(e, Errors.BINARY_WRITING_MESSAGE);
            }
        }

        @Override
        public String toString() {
            return toString(PrintMode.COMPACT);
        }

        public String toString(PrintMode mode) {
            StringBuilder text = new StringBuilder();
            print(text, mode, "");
            return text.toString();
        }

        // Support methods

        private Object first(PropName name) {
            List<Object> list = values.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        private List<Object> list(PropName name) {
            List<Object> list = values.get(name);
            return list == null ? new ArrayList<>() : list;
        }

        private void set(PropName name, Object value) {
            List<Object> list = new ArrayList<>();
            list.add(value);
            values.put(name, list);
        }

        private void add(PropName name, Object value) {
            values.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }

        private PropertyMap findSignature(PropSigSource source) {
            for (Object value : list(PropName.SIGNATURE)) {
                if (value instanceof PropertyMap
                        && ((PropertyMap) value).getIntegerValue(PropName.SIGNATURE_SOURCE) != null
                        && ((PropertyMap) value).getIntValue(PropName.SIGNATURE_SOURCE) == source.getId()) {
                    return (PropertyMap) value;
                }
            }
            return null;
        }

        /*
         * Feeds the signed content to the signer: the message type and the properties but the
         * signatures.
         */
        private void feed(Signer signer) throws IOException {
            PropertyWriter out = new PropertyWriterAdapter() {
                @Override
                protected void writeRawByte(int value) throws IOException {
                    signer.update(value & 0xff);
                }
            };
            out.writeShort(messageType[0] == null ? -1 : messageType[0].getId());
            writeProperties(out, false);
        }

        private void writeProperties(PropertyWriter out, boolean withSignatures) throws IOException {
            int count = size() - (withSignatures ? 0 : list(PropName.SIGNATURE).size());
            out.writeShort(count);
            for (Map.Entry<PropName, List<Object>> entry : values.entrySet()) {
                if (!withSignatures && entry.getKey() == PropName.SIGNATURE) {
                    continue;
                }
                for (Object value : entry.getValue()) {
                    out.writeShort(entry.getKey().getId());
                    writeValue(out, value);
                }
            }
        }

        private static void writeValue(PropertyWriter out, Object value) throws IOException {
            if (value instanceof Integer) {
                out.writeByte(TYPE_INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(TYPE_LONG);
                out.writeLong((Long) value);
            } else if (value instanceof String) {
                out.writeByte(TYPE_STRING);
                byte[] bytes = ((String) value).getBytes(ENCODING);
                out.writeInt(bytes.length);
                out.writeBytes(bytes);
            } else if (value instanceof byte[]) {
                out.writeByte(TYPE_BINARY);
                out.writeInt(((byte[]) value).length);
                out.writeBytes((byte[]) value);
            } else if (value instanceof PropertyMap) {
                out.writeByte(TYPE_STRUCT);
                ((PropertyMap) value).writeProperties(out, true);
            } else if (value instanceof Dictionary) {
                out.writeByte(TYPE_DICTIONARY);
                byte[] bytes = Dictionary.toByte((Dictionary) value);
                out.writeInt(bytes.length);
                out.writeBytes(bytes);
            } else {
                out.writeByte(TYPE_NULL);
            }
        }

        private static PropertyMap readFrame(InputStream in) throws ParseException {
            try {
                int version = in.read();
                if (version < 0) {
                    return null;
                }
                if (version != FORMAT_VERSION) {
                    throw new ParseException(Errors.BINARY_BAD_VERSION, version);
                }
                ByteReader reader = new ByteReader(in);
                int length = reader.readInt();
                if (length < MIN_BODY) {
                    throw new ParseException(Errors.BINARY_IMPOSSIBLY_SMALL, length);
                }
                Crc8Checksummer sum = new Crc8Checksummer();
                ChecksumReader body = new ChecksumReader(in, sum);
                byte[] bytes = body.readBytes(length);
                if (reader.readByte() != sum.getSum()) {
                    throw new ParseException(Errors.BINARY_BAD_CHECKSUM);
                }
                ByteReader bodyReader = new ByteReader(new ByteArrayInputStream(bytes));
                PropertyMap map = new PropertyMap();
                int type = (short) bodyReader.readShort();
                if (type >= 0) {
                    map.messageType[0] = PropMessageType.findId(type);
                    if (map.messageType[0] == null) {
                        throw new ParseException(Errors.BINARY_BAD_TYPE, type);
                    }
                }
                map.readProperties(bodyReader, length);
                return map;
            } catch (ParseException e) {
                throw e;
            } catch (FlxException e) {
                throw new ParseException(e, Errors.BINARY_NOT_ENOUGH_INPUT);
            } catch (IOException e) {
                throw new ParseException(e, Errors.BINARY_READING_MESSAGE);
            }
        }

        private void readProperties(PropertyReader in, int limit) throws IOException, FlxException {
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                PropName name = PropName.findId(id);
                if (name == null) {
                    throw new ParseException(Errors.BINARY_BAD_TYPE, id);
                }
                Object value;
                int type = in.readByte();
                switch (type) {
                case TYPE_NULL:
                    value = NULL_VALUE;
                    break;
                case TYPE_INT:
                    value = Integer.valueOf(in.readInt());
                    break;
                case TYPE_LONG:
                    value = Long.valueOf(in.readLong());
                    break;
                case TYPE_STRING:
                    value = new String(in.readBytes(checkedLength(in.readInt(), limit)), ENCODING);
                    break;
                case TYPE_BINARY:
                    value = in.readBytes(checkedLength(in.readInt(), limit));
                    break;
                case TYPE_STRUCT:
                    PropertyMap struct = new PropertyMap();
                    struct.readProperties(in, limit);
                    value = struct;
                    break;
                case TYPE_DICTIONARY:
                    value = Dictionary.fromByte(in.readBytes(checkedLength(in.readInt(), limit)));
                    if (value == null) {
                        throw new ParseException(Errors.BINARY_BAD_TYPE, type);
                    }
                    break;
                default:
                    throw new ParseException(Errors.BINARY_BAD_TYPE, type);
                }
                add(name, value);
            }
        }

        private static int checkedLength(int length, int limit) throws ParseException {
            if (length < 0 || length > limit) {
                throw new ParseException(Errors.BINARY_PROPERTY_OVERFLOW, length);
            }
            return length;
        }

        private void print(StringBuilder text, PrintMode mode, String indent) {
            boolean pretty = mode == PrintMode.PRETTY;
            text.append('{');
            if (messageType[0] != null) {
                text.append(pretty ? "\n" + indent + "  " : "").append("type=").append(messageType[0]);
            }
            boolean firstValue = messageType[0] == null;
            for (Map.Entry<PropName, List<Object>> entry : values.entrySet()) {
                for (Object value : entry.getValue()) {
                    text.append(firstValue ? "" : ",").append(pretty ? "\n" + indent + "  " : firstValue ? "" : " ");
                    firstValue = false;
                    text.append(entry.getKey()).append('=');
                    if (value instanceof PropertyMap) {
                        ((PropertyMap) value).print(text, mode, indent + "  ");
                    } else if (value instanceof byte[]) {
                        text.append(StringUtil.toHex((byte[]) value));
                    } else {
                        text.append(value == NULL_VALUE ? "null" : value);
                    }
                }
            }
            text.append(pretty && !firstValue ? "\n" + indent + "}" : "}");
        }
    }

    /*
     * The property maps of this message, in order.
     */
    protected List<PropertyMap> records = new ArrayList<>();

    /*
     * Type of the envelope this record last added.
     */
    protected PropMessageType messageType;

    public Record() {
    }

    // Records

    /**
     * Adds a new envelope of the given message type.
     *
     * @return the new envelope
     */
    public PropertyMap addRecord(PropMessageType messageType) {
        this.messageType = messageType;
        PropertyMap map = new PropertyMap();
        map.setMessageType(messageType);
        records.add(map);
        return map;
    }

    public void addRecord(PropertyMap map) {
        records.add(map);
    }

    /**
     * Makes the map this message's envelope.
     */
    protected void attachPropertyMap(PropertyMap map) {
        records.clear();
        records.add(map);
    }

    public int getRecordCount() {
        return records.size();
    }

    public int size() {
        return records.size();
    }

    public PropertyMap getProperties(int index) {
        return records.get(index);
    }

    public void clearRecords() {
        records.clear();
    }

    /**
     * Drops every value of every envelope; the message types stay.
     */
    public void reset() {
        for (PropertyMap map : records) {
            map.values.clear();
        }
    }

    // Reading

    /**
     * Replaces the envelopes by all the frames of the input. The first becomes the envelope of a
     * record subtype.
     */
    public void parseAll(InputStream input) throws ParseException {
        List<PropertyMap> read = new ArrayList<>();
        for (PropertyMap map = PropertyMap.readFrame(input); map != null; map = PropertyMap.readFrame(input)) {
            read.add(map);
        }
        records = read;
        if (!records.isEmpty()) {
            setPropertyMap(records.get(0));
        }
    }

    public void parseAll(byte[] bytes) throws ParseException {
        parseAll(new ByteArrayInputStream(bytes));
    }

    /**
     * @return the next frame of the input, or null at its end
     */
    public PropertyMap parseOne(InputStream input) throws ParseException {
        return PropertyMap.readFrame(input);
    }

    // Writing

    /**
     * Signs as the record subtype says, then writes every envelope.
     */
    public void write(OutputStream out) throws IOException, FlxException {
        out.write(getBytes());
    }

    public byte[] getBytes() throws FlxException {
        applySignature();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PropertyMap map : records) {
            byte[] bytes = map.getBytes();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /**
     * @return whether every struct of the name in every envelope carries a valid signature of
     *         the source; true when there is none
     */
    public boolean areSignaturesValid(Signer signer, PropSigSource source, PropName name) throws SignerException {
        for (PropertyMap map : records) {
            PropertyMap[] structs = map.getStructValues(name);
            for (PropertyMap struct : structs == null ? new PropertyMap[0] : structs) {
                if (!struct.isSignatureValid(signer, source)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether every envelope carries a valid signature of the source
     */
    public boolean areSignaturesValid(Signer signer, PropSigSource source) throws SignerException {
        if (records.isEmpty()) {
            return false;
        }
        for (PropertyMap map : records) {
            if (!map.isSignatureValid(signer, source)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return toString(PrintMode.COMPACT);
    }

    public String toString(PrintMode mode) {
        StringBuilder text = new StringBuilder();
        for (PropertyMap map : records) {
            text.append(map.toString(mode)).append(mode == PrintMode.PRETTY ? "\n" : "");
        }
        return text.toString();
    }

    // Support methods

    /**
     * Signs the envelopes before they are written; a plain record has no signer.
     */
    protected void applySignature() throws SignerException {
    }

    /**
     * Tells a record subtype which envelope it reads after {@link #parseAll(InputStream)}.
     */
    protected void setPropertyMap(PropertyMap map) {
    }
}
