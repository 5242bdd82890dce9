package com.tellenix.lm.signer;

import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.PublisherIdentity;
import com.tellenix.lm.SharedConstants.CryptoType;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.keyobf.KeyDeobfuscator;
import com.tellenix.lm.resources.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Factory to provide Signers instances.  Method are provided in two ways.
 * One based on a known CryptoType such as LicenseKey, RSA, etc.  The other
 * is based on a publisher identity in some fashion.  If publisher identities
 * are in use the signatures found in the Resource property "customSigner.availableClassNames"
 * will be favored.
 */
public class SignerFactory {

	public static enum SignatureType {
		BACK_OFFICE,
		CLIENT_SERVER,
		CLIENT,
	}
	
	/**
	 * Return a Signer instance matching the arguments.
	 * @param identity	provides signature type
	 * @return best instance found
	 * @throws SignerException	if no instance can be created or a key is invalid
	 */
	public static Signer getInstance(PublisherIdentity identity) throws SignerException {
		return getInstance(identity, SignatureType.BACK_OFFICE);
	}

	/**
	 * Return a Signer instance matching the arguments.  If 'type' is CLIENT a
	 * symmetric key Signer is returned.  Otherwise an asymmetric Signer
	 * is returned.
	 * @param identity	provides signature type and optionally keys
	 * @param type	SignatureType mode wanted
	 * @return best instance found
	 * @throws SignerException	if no instance can be created or a key is invalid
	 */
	public static Signer getInstance(PublisherIdentity identity, SignatureType type) throws SignerException {
		if (type == SignatureType.CLIENT) {
			Signer signer = new HmacSigner();
			signer.setPrivateKey(identity.getClientSymmetricKey());
			return signer;
		}

		// 1. get based on requested id
		Signer signer = getInstance(identity.getSignatureType(), identity.getCustomSignatureClassName());
		if (signer == null) throw new SignerException("flxErr.signer.createFromPubId");
		
		signer.setStrength(identity.getSignatureStrength());

		// 2. set attributes based on type
		byte[] publicKey = null;
		byte[] privateKey = null;
		if (type == SignatureType.BACK_OFFICE) {
			publicKey = identity.getPublicKey();
			if (publicKey == null) {
				byte[] obfuscated = identity.getObfuscatedPublicKey();
				if (obfuscated != null) {
					publicKey = KeyDeobfuscator.deobfuscate(obfuscated);
				}
			}
			privateKey = identity.getPrivateKey();
		} else if (type == SignatureType.CLIENT_SERVER) {
			publicKey = identity.getServerPublicKey();
			privateKey = identity.getServerPrivateKey();
		}
		
		if (publicKey != null)	signer.setPublicKey(publicKey);
		if (privateKey != null) signer.setPrivateKey(privateKey);
		
		return signer;
	}

	/**
	 * Return a Signer instance matching the arguments with keys from
	 * corresponding Public Identity file.
	 * @param filename	to read keys from
	 * @return best instance found
	 * @throws SignerException	if the file cannot be read or no instance can be created
	 */
	public static Signer getInstance(String filename) throws SignerException {
		return getInstance(filename, SignatureType.BACK_OFFICE);
	}
	
	/**
	 * Return a Signer instance matching the arguments with keys from
	 * corresponding Public Identity file.
	 * @param filename	to read keys from
	 * @param type  desired SignatureType
	 * @return best instance found
	 * @throws SignerException	if the file cannot be read or no instance can be created
	 */
	public static Signer getInstance(String filename, SignatureType type) throws SignerException {
		PublisherIdentityRecord pubId = new PublisherIdentityRecord();
		try {
			pubId.parseAll(new FileInputStream(new File(filename)));
		} catch (FileNotFoundException e) {
			throw new SignerException(e, "flxErr.signer.openPubId");
		} catch (ParseException e) {
			throw new SignerException(e, "flxErr.signer.parsePubId");
		}
		return getInstance(pubId, type);
	}

	/**
	 * Return the Signer instance matching the requested CryptoType.  A custom
	 * signer registered for the same type is favored.  If a specific custom
	 * signer is desired, then the other form of this method should be used.
	 * @param type CryptoType to return instance for
	 * @return instance found, null is none can be found
	 */
	public static Signer getInstance(CryptoType type) {
		return getInstance(type, null);
	}

	/**
	 * Return a new Signer instance of the same type as the input.
	 * @param pattern	instance to find, must not be null
	 * @return new instance that is of the same type as the input pattern
	 */
	public static Signer getInstance(Signer pattern) {
		return getInstance(pattern.getType(), pattern.getClass().getName());
	}

	/**
	 * Return a new Signer instance of the same type as the input id
	 * @param id to find
	 * @return new instance that is of the same type as the input id or null if none found
	 */
	public static Signer getInstance(int id) {
		Signer pattern = signersById.get(Integer.valueOf(id));
		if (pattern == null)	return null;
		return getInstance(pattern.getType(), pattern.getClass().getName());
	}
	
	/**
	 * Return the Signer instance matching the CryptoType and optionally the class name.
	 * In most cases the specification of className may be null and the other
	 * 1-arg method should be used.
	 * @param type CryptoType to return instance for
	 * @param className used to select from custom instance
	 * @return instance found, null is none can be found
	 */
	public static Signer getInstance(CryptoType type, String className) {
		// look for pattern and create new from class type
		Signer pattern = signersByType.get(type);
		if (pattern != null)		return loadSigner(pattern.getClass().getName());
		if (isCustomType(type)) {
			if (className == null || className.length() == 0) {
				className = customSigner == null ? null : customSigner.getClass().getName();
			}
			return loadSigner(className);
		}
		
		if (type == CryptoType.HMAC)	return new HmacSigner();
		return null;	// fail
	}

	/**
	 * Return the Signer implementation class for the given name.
	 * @param className	used to match implementation class
	 * @return	instance created, null if it cannot be created
	 */
	private static Signer loadSigner(String className) {
		if (className != null) {
			try {
				return Class.forName(className).asSubclass(Signer.class).newInstance();
			} catch (Exception e) {
				// Ignore. Just take next best choice
			}
		}
		return null;	// fail
	}

	/**
	 * Return list of all Signer instance actually scanned at load time.
	 * @deprecated
	 * @return array of all signers
	 */
	@Deprecated
	public static Signer[] getAvailableSigners() {
		return signersById.values().toArray(new Signer[signersById.size()]);
	}
	
	/**
	 * Return map of all Signer actually scanned at load time.
	 * @return map of all signers by id
	 */
	public static Map<Integer, Signer> getAllSigners() {
		return signersById;
	}
	
	/**
	 * Return the id in signersById of the signer that matches the PublisherIdentity
	 * @param pubId	to match signer with
	 * @return id of matching signer if any or -1
	 */
	public static int findMatching(PublisherIdentity pubId) {
		return findMatching(pubId.getSignatureType(), pubId.getCustomSignatureClassName());
	}
	
	/**
	 * Return the id in signersById of the signer that matches the type and className
	 * @param type	to find
	 * @param className	to find, maybe null if don't care
	 * @return	id of matching signer if any or -1
	 */
	public static int findMatching(CryptoType type, String className) {
		for (Entry<Integer, Signer> entry : signersById.entrySet()) {
			int id = entry.getKey();
			Signer signer = entry.getValue();
			if (signer.getType() == type) {
				if (!isCustomType(type) || signer.getClass().getName().equals(className)) {
					return id;
				}
			}
		}
		return -1;
	}

	/**
	 * Return array index of the Signers array that matches the type and className
	 * @param signers to search
	 * @param type to find
	 * @param className to find, maybe null if don't care
	 * @return array index of matching signer if any or -1
	 * @deprecated
	 */
	@Deprecated
	public static int findMatching(Signer[] signers, CryptoType type, String className) {
		if (signers == null)	signers = availableSigners;	// default is all
		
		for (int i = 0; i < signers.length; i++) {
			Signer signer = signers[i];
			if (signer.getType() == type) {
				if (!isCustomType(type) || signer.getClass().getName().equals(className)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * @return true if type is CUSTOM or one of the numbered custom types
	 */
	public static boolean isCustomType(CryptoType type) {
		return type == CryptoType.CUSTOM || (type.getId() >= CryptoType.CUSTOM_1.getId());
	}
	
	// Private methods, attributes, and initialization
	
	
	/**
	 * Init all Signers instances.  Can be used more than once to reset implementations.
	 * @param names List of custom signer names, null to ignore
	 */
	static void initialize(String names) {
		signersByType.clear();
		signersById.clear();
		customSigner = null;
		
		signersByType.put(CryptoType.LICENSE_KEY, new LicenseKeySigner());
		try {
			signersByType.put(CryptoType.EC_DSA, new EcDsaSigner());
		} catch (NoClassDefFoundError e) {
			// optional signer not available, ignored
		} catch (Throwable e) {
			System.err.println("Unexpected problem loading TRL signer: " + ExceptionUtil.toString(e));
		}
		signersByType.put(CryptoType.RSA, new RsaSigner());
		
		if (names != null && names.trim().length() == 0)	names = null;
		if (names != null) {
			String[] customs = names.split("\\s*[,:|;]\\s*");
			int nextId = signersByType.size();
			for (String name : customs) {
				Signer signer = loadSigner(name);
				if (signer != null) {
					CryptoType type = signer.getType();
					if (signersByType.containsKey(type)) {
						signersByType.put(type, signer);
					} else {
						if (customSigner == null)	customSigner = signer;
						signersById.put(nextId++, signer);
					}
				}
			}
		}
		
		int iId = 0;
		for (Signer signer : signersByType.values()) {
			signersById.put(iId++, signer);
		}
		
		availableSigners = signersById.values().toArray(new Signer[signersById.size()]);
	}
	
	private static Map<CryptoType, Signer> signersByType = new LinkedHashMap<CryptoType, Signer>();
	
	private static Map<Integer, Signer> signersById = new TreeMap<Integer, Signer>();
	
	private static Signer[] availableSigners;
	
	private static Signer customSigner;	// first custom signer loaded

	static {	// always execute, after the tables above exist
		initialize(Resources.getStringNull("customSigner.availableClassNames"));
	}
}
