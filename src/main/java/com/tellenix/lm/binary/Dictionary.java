package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named string and integer values that a publisher or a client attaches to a message. Each entry
 * can be marked included; a copy takes only the included entries.
 *
 * <p>
 * Bytes: the entry count (int), then for each the nul-terminated UTF-8 key, a type byte (0 string,
 * 1 int) and the value (a nul-terminated UTF-8 string or 4 bytes).
 */
public class Dictionary {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Set<String> included = new LinkedHashSet<>();

    public Dictionary() {
    }

    /**
     * Copies the entries of the source that are marked included; a null source gives an empty
     * dictionary.
     */
    public Dictionary(Dictionary source) {
        if (source != null) {
            for (String key : source.included) {
                if (source.values.containsKey(key)) {
                    values.put(key, source.values.get(key));
                }
            }
        }
    }

    public int size() {
        return values.size();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public boolean haveValue(String key) {
        return values.containsKey(key);
    }

    /**
     * @return the string or integer value, or null
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * @return the value as text, or null
     */
    public String getStringValue(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public void setStringValue(String key, String value) {
        values.put(key, value);
    }

    public void setIntValue(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public void setIncluded(String key, boolean include) {
        if (include) {
            included.add(key);
        } else {
            included.remove(key);
        }
    }

    /**
     * @return the dictionary's bytes
     */
    public static byte[] toByte(Dictionary dictionary) {
        try {
            ByteWriter out = new ByteWriter();
            out.writeInt(dictionary.values.size());
            for (Map.Entry<String, Object> entry : dictionary.values.entrySet()) {
                out.writeString(entry.getKey(), "UTF-8");
                if (entry.getValue() instanceof Integer) {
                    out.writeByte(1);
                    out.writeInt((Integer) entry.getValue());
                } else {
                    out.writeByte(0);
                    out.writeString(String.valueOf(entry.getValue()), "UTF-8");
                }
            }
            return out.getBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the dictionary the bytes hold, or null when they hold none
     */
    public static Dictionary fromByte(byte[] bytes) {
        try {
            ByteReader in = new ByteReader(new ByteArrayInputStream(bytes));
            Dictionary dictionary = new Dictionary();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString("UTF-8");
                int type = in.readByte();
                if (type == 1) {
                    dictionary.setIntValue(key, in.readInt());
                } else if (type == 0) {
                    dictionary.setStringValue(key, in.readString("UTF-8"));
                } else {
                    return null;
                }
            }
            return dictionary;
        } catch (IOException | FlxException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
