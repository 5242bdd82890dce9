/*
 * STAND-IN. The publisher's key obfuscation can't be had here, and no decoder is written for it.
 * This plain stand-in refuses every obfuscated key, so a publisher identity that carries only an
 * obfuscated back-office key gives no signer.
 */
package com.tellenix.lm.keyobf;

import com.tellenix.lm.signer.SignerException;

public class KeyDeobfuscator {

    public static byte[] deobfuscate(byte[] obfuscated) throws SignerException {
        throw new SignerException("flxErr.signer.badPublicKey");
    }
}
