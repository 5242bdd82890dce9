package com.tellenix.glservice.entities;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a server instance's token secret key in one text column as
 * {@code algorithm:base64(encoded key)} and rebuilds the key from it.
 */
@Converter
public class SecretKeyConverter implements AttributeConverter<SecretKey, String> {

    @Override
    public String convertToDatabaseColumn(SecretKey key) {
        if (key == null) {
            return null;
        }
        return key.getAlgorithm() + ':' + Base64.getEncoder().encodeToString(key.getEncoded());
    }

    @Override
    public SecretKey convertToEntityAttribute(String column) {
        if (column == null) {
            return null;
        }
        int sep = column.lastIndexOf(':');
        return new SecretKeySpec(Base64.getDecoder().decode(column.substring(sep + 1)), column.substring(0, sep));
    }
}
