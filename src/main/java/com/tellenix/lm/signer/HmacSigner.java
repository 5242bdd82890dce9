package com.tellenix.lm.signer;

import com.tellenix.lm.SharedConstants.CryptoType;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric signer: HMAC-SHA256 over the bytes given, keyed by the client's symmetric key.
 * The private and the public key are the same secret.
 */
public class HmacSigner implements Signer {

	public CryptoType getType() {
		return CryptoType.HMAC;
	}

	public String getDisplayName() {
		return "hmac.label";
	}

	public void generateKeys() throws SignerException {
		key = new byte[32];
		new SecureRandom().nextBytes(key);
	}

	public byte[] getPrivateKey() {
		return key;
	}

	public void setPrivateKey(byte[] bytes) throws SignerException {
		if (bytes == null || bytes.length == 0) {
			throw new SignerException("flxErr.signer.badPrivateKey");
		}
		key = bytes.clone();
	}

	public byte[] getPublicKey() {
		return key;
	}

	public void setPublicKey(byte[] bytes) throws SignerException {
		setPrivateKey(bytes);
	}

	public int getStrength() {
		return 0;
	}

	public void setStrength(int id) throws SignerException {
		if (id != 0) {
			throw new SignerException("flxErr.signer.badStrength", Integer.valueOf(id));
		}
	}

	public String[] getStrengthDisplays() {
		return new String[] { "hmac-sha2-256.strength.label" };
	}

	public int[] getStrengthValues() {
		return new int[] { 0 };
	}

	public void initSign() throws SignerException {
		if (key == null) {
			throw new SignerException("flxErr.signer.badPrivateKey");
		}
		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.getSignature");
		}
	}

	public byte[] getSignature() {
		return mac == null ? null : mac.doFinal();
	}

	public void initVerify() throws SignerException {
		initSign();
	}

	public boolean isSignatureValid(byte[] bytes) {
		byte[] expected = getSignature();
		return expected != null && bytes != null && MessageDigest.isEqual(expected, bytes);
	}

	public void update(int b) throws IOException {
		if (mac == null) {
			throw new IOException("Problem updating signature");
		}
		mac.update((byte) b);
	}

	private byte[] key;

	private Mac mac;
}
