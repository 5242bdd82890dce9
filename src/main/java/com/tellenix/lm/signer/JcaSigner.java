package com.tellenix.lm.signer;

import java.io.IOException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Base of the signers that sign through a JCA {@link Signature}: the subclass creates and
 * initialises {@link #signature}; the bytes are fed, signed and verified here.
 */
public abstract class JcaSigner implements Signer {

	public byte[] getSignature() {
		try {
			return signature.sign();
		} catch (SignatureException e) {
			return null;
		}
	}

	public boolean isSignatureValid(byte[] bytes) {
		try {
			return signature.verify(bytes);
		} catch (SignatureException e) {
			return false;
		}
	}

	public void update(int b) throws IOException {
		try {
			signature.update((byte)b);
		} catch (SignatureException e) {
			throw new IOException("Problem updating signature");
		}
	}

	protected Signature signature;
}
