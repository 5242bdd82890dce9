package com.tellenix.glservice;

import com.tellenix.lm.binary.Dictionary;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.commons.codec.binary.Base64;

/**
 * Helper class to serialize dictionaries to a single column.
 */
@Converter
public class DictionaryToStrConverter implements AttributeConverter<Dictionary, String> {

    /**
     * Convert Dictionary object to String.
     *
     * @param dict the dictionary, may be null.
     * @return the dictionary as Base64 text which can be saved in the database, or null.
     */
    public String dictionaryToString(Dictionary dict) {
        if (dict == null) {
            return null;
        }
        byte[] bytes = Dictionary.toByte(dict);
        String base64 = Base64.encodeBase64String(bytes);
        return base64;
    }

    /**
     * Convert the database String into an Object with usable type.
     *
     * @param dictText Base64 text saved in the database.
     * @return String converted into a Dictionary object.
     */
    @Override
    public Dictionary convertToEntityAttribute(String dictText) {
        if (dictText != null) {
            byte[] dictBytes = Base64.decodeBase64(dictText);
            Dictionary dict = Dictionary.fromByte(dictBytes);
            return dict;
        }
        return null;
    }

    @Override
    public String convertToDatabaseColumn(Dictionary dict) {
        return dictionaryToString(dict);
    }

}
