/*
 * Signs and verifies with RSA through the JCA, holding one key pair and a Signature chosen by a
 * strength id. The strength fixes both the key size and the digest algorithm. prepareSignature
 * turns it into a Signature and a key size, but only while the inherited signature field is null.
 * setStrength clears that field, so the next generateKeys, setPrivateKey or setPublicKey call
 * rebuilds it; calling setStrength first is what keeps keys and algorithm in step. initSign and
 * initVerify then bind the current signature to the stored private or public key.
 */
package com.tellenix.lm.signer;

import com.tellenix.lm.SharedConstants.CryptoStrengthRsa;
import com.tellenix.lm.SharedConstants.CryptoType;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaSigner extends JcaSigner {

	public CryptoType getType() {
		return CryptoType.RSA;
	}

	public String getDisplayName() {
		return "rsa.label";
	}	
	
	/**
	 * Prepares the signature first because that step sets keySize from the strength, so
	 * RSA_3072_SHA1 gives a 3072-bit pair. Generator setup failures become SignerException, and
	 * both key fields are replaced together.
	 */
	public void generateKeys() throws SignerException {
		prepareSignature();
		KeyPairGenerator generator;
		try {
			generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.createKeyGenerator");
		}
		KeyPair keyPair = generator.generateKeyPair();
		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();
	}

	/**
	 * Returns the PKCS#8 encoding, or null before any private key has been set or generated.
	 */
	public byte[] getPrivateKey() {
		return privateKey == null ? null : privateKey.getEncoded();
	}

	/**
	 * Decodes PKCS#8 bytes into an RSA private key. Any failure, including a malformed encoding,
	 * is wrapped as badPrivateKey, and the previous key stays in place.
	 */
	public void setPrivateKey(byte[] bytes) throws SignerException {
		prepareSignature();
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			privateKey = factory.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPrivateKey");
		}
	}

	public byte[] getPublicKey() {
		return publicKey == null ? null : publicKey.getEncoded();
	}

	/**
	 * Same flow as setPrivateKey, but for X.509-encoded public key bytes.
	 */
	public void setPublicKey(byte[] bytes) throws SignerException {
		prepareSignature();
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			publicKey = factory.generatePublic(keySpec);
		} catch (Exception e) {
			throw new SignerException(e, "flxErr.signer.badPublicKey");
		}
	}

	public int getStrength() {
		return strength.getId();
	}

	/**
	 * Rejects ids that CryptoStrengthRsa.findId does not know. Only a real change clears the
	 * signature, so setting the same strength again keeps the existing Signature.
	 */
	public void setStrength(int id) throws SignerException {
		CryptoStrengthRsa newStrength = CryptoStrengthRsa.findId(id);
		if (newStrength == null) {
			throw new SignerException("flxErr.signer.badStrength", Integer.valueOf(id));
		}
		if (strength != newStrength) {
			signature = null;	// force re-create of signature
			strength = newStrength;
		}
	}

	/**
	 * Parallel to getStrengthValues: entry i here labels entry i there, and SignerUtil maps a
	 * strength id to its label by that index. Entries must be added or removed in both arrays
	 * together. SHA-512 has no 512-bit entry.
	 */
	public String[] getStrengthDisplays() {
		String[] displays = new String[] {
				"rsa-sha1.strength.512.label",
				"rsa-sha1.strength.1024.label",
				"rsa-sha1.strength.2048.label",
				"rsa-sha1.strength.3072.label",
				"rsa-sha1.strength.4096.label",
				"rsa-sha2-256.strength.512.label",
				"rsa-sha2-256.strength.1024.label",
				"rsa-sha2-256.strength.2048.label",
				"rsa-sha2-256.strength.3072.label",
				"rsa-sha2-256.strength.4096.label",
				"rsa-sha2-512.strength.1024.label",
				"rsa-sha2-512.strength.2048.label",
				"rsa-sha2-512.strength.3072.label",
				"rsa-sha2-512.strength.4096.label",
		};
		return displays;
	}

	public int[] getStrengthValues() {
		int[] values = new int[] {
				CryptoStrengthRsa.RSA_512_SHA1.getId(),
				CryptoStrengthRsa.RSA_1024_SHA1.getId(),
				CryptoStrengthRsa.RSA_2048_SHA1.getId(),
				CryptoStrengthRsa.RSA_3072_SHA1.getId(),
				CryptoStrengthRsa.RSA_4096_SHA1.getId(),
				CryptoStrengthRsa.RSA_512_SHA2_256.getId(),
				CryptoStrengthRsa.RSA_1024_SHA2_256.getId(),
				CryptoStrengthRsa.RSA_2048_SHA2_256.getId(),
				CryptoStrengthRsa.RSA_3072_SHA2_256.getId(),
				CryptoStrengthRsa.RSA_4096_SHA2_256.getId(),
				CryptoStrengthRsa.RSA_1024_SHA2_512.getId(),
				CryptoStrengthRsa.RSA_2048_SHA2_512.getId(),
				CryptoStrengthRsa.RSA_3072_SHA2_512.getId(),
				CryptoStrengthRsa.RSA_4096_SHA2_512.getId(),
		};
		return values;
	}

	/**
	 * Uses the signature built by the last prepareSignature. InvalidKeyException is reported as
	 * badPrivateKey.
	 */
	public void initSign() throws SignerException {
		try {
			signature.initSign(privateKey);
		} catch (InvalidKeyException e) {
			throw new SignerException(e, "flxErr.signer.badPrivateKey");
		}
	}

	public void initVerify() throws SignerException {
		try {
			signature.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			throw new SignerException(e, "flxErr.signer.badPublicKey");
		}
	}

	
	// Private methods

	private void prepareSignature() throws SignerException {
		String algorithm = "";
		if (signature == null) {
			// The first switch sets only keySize, from the modulus part of the strength. For
			// example, RSA_2048_SHA2_512 yields 2048 here, and the second switch then gives
			// SHA512withRSA.
			switch (strength) {
			case RSA_512_SHA1:
			case RSA_512_SHA2_256:
				keySize = 512;
				break;
			case RSA_1024_SHA1:
			case RSA_1024_SHA2_256:
			case RSA_1024_SHA2_512:
				keySize = 1024;
				break;
			case RSA_2048_SHA1:
			case RSA_2048_SHA2_256:
			case RSA_2048_SHA2_512:
				keySize = 2048;
				break;
			case RSA_3072_SHA1:
			case RSA_3072_SHA2_256:
			case RSA_3072_SHA2_512:
				keySize = 3072;
				break;
			case RSA_4096_SHA1:
			case RSA_4096_SHA2_256:
			case RSA_4096_SHA2_512:
				keySize = 4096;
				break;
			}
			// The second switch picks the digest. Any strength not listed falls back to
			// SHA1withRSA.
			switch (strength) {
			case RSA_512_SHA1:
				algorithm = "SHA1withRSA";
				break;
			case RSA_512_SHA2_256:
			case RSA_1024_SHA2_256:
			case RSA_2048_SHA2_256:
			case RSA_3072_SHA2_256:
			case RSA_4096_SHA2_256:
				algorithm = "SHA256withRSA";
				break;
			case RSA_1024_SHA1:
			case RSA_2048_SHA1:
			case RSA_3072_SHA1:
			case RSA_4096_SHA1:
				algorithm = "SHA1withRSA";
				break;
			case RSA_1024_SHA2_512:
			case RSA_2048_SHA2_512:
			case RSA_3072_SHA2_512:
			case RSA_4096_SHA2_512:
				algorithm = "SHA512withRSA";
				break;
			default:
				algorithm = "SHA1withRSA";
				break;
			}
			try {
				// A lookup failure, such as an algorithm the installed providers lack, surfaces as
				// getSignature.
				signature = Signature.getInstance(algorithm);
			} catch (Exception e) {
				throw new SignerException(e, "flxErr.signer.getSignature");
			}
		}
	}

	
	// Attributes
	
	private PublicKey publicKey;

	private PrivateKey privateKey;

	
	/**
	 * Default strength, so a new signer uses 512-bit keys with SHA1withRSA until setStrength
	 * changes it.
	 */
	private CryptoStrengthRsa strength = CryptoStrengthRsa.RSA_512_SHA1;	// default
	
	/**
	 * Recomputed from strength each time prepareSignature rebuilds the signature.
	 */
	private int keySize = 1024;
	
}
