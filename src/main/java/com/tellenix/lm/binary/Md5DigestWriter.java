package com.tellenix.lm.binary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Feeds what is written into an MD5 digest instead of keeping it.
 */
public class Md5DigestWriter extends PropertyWriterAdapter {

    private final MessageDigest digest;

    public Md5DigestWriter() throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance("MD5");
    }

    @Override
    protected void writeRawByte(int value) {
        digest.update((byte) value);
    }

    /**
     * @return the digest of everything written, in hex
     */
    public String getDigest() {
        return StringUtil.toHex(digest.digest());
    }
}
