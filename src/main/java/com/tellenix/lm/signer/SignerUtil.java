package com.tellenix.lm.signer;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.PublisherIdentity;

/**
 * Utility class for application visible strength display.  For example, strength of 1024
 * for CryptoType.RSA with SHA1 has the display key "rsa-sha1.strength.1024.label".
 */
public class SignerUtil {

	/**
	 * Returns the corresponding strength display value for the PublisherIdentity field.
	 * Finding the display requires correctly recognizing the type of signature and
	 * associated strength value.  Null is returned if this cannot be determined.
	 * @param pubId	to find display string for
	 * @return	corresponding display value for the PublisherIdentity field
	 */
	public static String getStrengthDisplay(PublisherIdentity pubId) throws FlxException {
		int index = SignerFactory.findMatching(pubId);
		if (index < 0)	return null;
		return getStrengthDisplay(SignerFactory.getAllSigners().get(index), pubId.getSignatureStrength());
	}
	
	/**
	 * Finds the corresponding strength display value for the Signer and size.
	 * Null is returned if this cannot be determined.
	 * @param signer	corresponding to CryptoType
	 * @param strengthSize	corresponding to strength size value
	 * @return	corresponding display value
	 */
	public static String getStrengthDisplay(Signer signer, int strengthSize) {
		int[] values = signer.getStrengthValues();
		String[] displays = signer.getStrengthDisplays();
		for (int i = 0; i < values.length; i++) {
			if (strengthSize == values[i])	return displays[i];
		}
		return null;
	}
}
