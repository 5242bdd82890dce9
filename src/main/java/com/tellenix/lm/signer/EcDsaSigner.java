package com.tellenix.lm.signer;

import com.tellenix.lm.SharedConstants.CryptoType;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asymmetric signer on elliptic curve keys (P-256), SHA256withECDSA.
 */
public class EcDsaSigner extends JcaSigner {

	public CryptoType getType() {
		return CryptoType.EC_DSA;
	}

	public String getDisplayName() {
		return "ecdsa.label";
	}

	public void generateKeys() throws SignerException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			KeyPair keyPair = generator.generateKeyPair();
			publicKey = keyPair.getPublic();
			privateKey = keyPair.getPrivate();
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.createKeyGenerator");
		}
	}

	public byte[] getPrivateKey() {
		return privateKey == null ? null : privateKey.getEncoded();
	}

	public void setPrivateKey(byte[] bytes) throws SignerException {
		try {
			privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes));
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPrivateKey");
		}
	}

	public byte[] getPublicKey() {
		return publicKey == null ? null : publicKey.getEncoded();
	}

	public void setPublicKey(byte[] bytes) throws SignerException {
		try {
			publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes));
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPublicKey");
		}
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
		return new String[] { "ecdsa-sha2-256.strength.256.label" };
	}

	public int[] getStrengthValues() {
		return new int[] { 0 };
	}

	public void initSign() throws SignerException {
		try {
			signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(privateKey);
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPrivateKey");
		}
	}

	public void initVerify() throws SignerException {
		try {
			signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(publicKey);
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPublicKey");
		}
	}


	private PublicKey publicKey;

	private PrivateKey privateKey;

}
