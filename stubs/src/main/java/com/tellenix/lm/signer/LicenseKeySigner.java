/*
 * STAND-IN. The licence-key signature scheme belongs to the publisher and can't be had here.
 * This plain stand-in keeps SignerFactory's table whole and always refuses: it makes no key,
 * produces no signature and accepts none.
 */
package com.tellenix.lm.signer;

import com.tellenix.lm.SharedConstants.CryptoType;

import java.io.IOException;

public class LicenseKeySigner implements Signer {

	public CryptoType getType() {
		return CryptoType.LICENSE_KEY;
	}

	public String getDisplayName() {
		return "licenseKey.label";
	}

	public void generateKeys() throws SignerException {
		throw new SignerException("flxErr.signer.createKeyGenerator");
	}

	public byte[] getPrivateKey() {
		return null;
	}

	public void setPrivateKey(byte[] bytes) throws SignerException {
		throw new SignerException("flxErr.signer.badPrivateKey");
	}

	public byte[] getPublicKey() {
		return null;
	}

	public void setPublicKey(byte[] bytes) throws SignerException {
		throw new SignerException("flxErr.signer.badPublicKey");
	}

	public int getStrength() {
		return 0;
	}

	public void setStrength(int id) throws SignerException {
	}

	public String[] getStrengthDisplays() {
		return new String[0];
	}

	public int[] getStrengthValues() {
		return new int[0];
	}

	public void initSign() throws SignerException {
		throw new SignerException("flxErr.signer.badPrivateKey");
	}

	public byte[] getSignature() {
		return null;
	}

	public void initVerify() throws SignerException {
		throw new SignerException("flxErr.signer.badPublicKey");
	}

	public boolean isSignatureValid(byte[] bytes) {
		return false;
	}

	public void update(int b) throws IOException {
	}
}
