/*
 * Derives a 64-bit key for a client host id from its value, its type index and the server instance
 * key, using Guava's SHA-256. hashHostId and hashLowercase both hash the lowercased value, so they
 * agree for the same inputs, while hashExact keeps case. hashHostId also increments the HostIdKeys
 * counter while the static state array is non-null.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

public class HostIdHasher {

    /**
     * Determine the hash code value for a client host-id based on the type, value and server's instance id.
     *
     * @return the hash code
     */
    public static long hashHostId(SharedConstants.HostIdType hostidType, String hostidValue, Long instancePK) {
    	HostIdKeys[] cacheHostKeys = HostIdHasher.getState();
        // toLowerCase uses the default locale. A null instancePK throws NullPointerException on
        // unboxing, and so does a null type or value.
        long longHash = hashValue(hostidType.getId(), instancePK, hostidValue.toLowerCase());
        if (cacheHostKeys != null) {
            // Stores the counter flag plus one, not the current counter plus one.
            HostIdKeys.setCounter(HostIdKeys.getCounterFlag() + 1);
        }
        return longHash;
    }

    /**
     * Perform the hash algorithm on the lower case host identifier.
     *
     * @return the hash code
     */

    public static long hashLowercase(int hostid_type, String hostIdentifier, long instancePK) {
        return hashValue(hostid_type, instancePK, hostIdentifier.toLowerCase());
    }

    /**
     * Hash code algorithm that keeps the case of the host identifier.
     *
     * @return hash code
     */
    public static long hashExact(int hostid_type, String hostIdentifier, long instancePK) {
        return hashValue(hostid_type, instancePK, hostIdentifier);
    }

	/**
	 * SHA-256 based hash over the host identifier, type and instance.
	 * 
	 * @param hostid_type is the enum type index
	 * @param instancePK is the instance PK
	 * @return hashcode
	 */
	private static long hashValue(int hostid_type, long instancePK, String hostIdentifier) {
		
        // The order of fields (chars, then the type int, then the instance long) fixes every
        // result, so reordering changes all stored hashes. putUnencodedChars feeds UTF-16 code
        // units without charset encoding.
        Hasher hasher = Hashing.sha256().newHasher();        
        hasher.putUnencodedChars(hostIdentifier);
        hasher.putInt(hostid_type);
        hasher.putLong(instancePK);
        
        // asLong takes the first eight hash bytes in little-endian order.
        long longhash = hasher.hash().asLong();
        return longhash;
	}
	
	private static HostIdKeys[] state;

	/**
	 * @param state the state to set
	 *  
	 */
	public static void setState(HostIdKeys[] state) {
		HostIdHasher.state = state;
	}

	/**
	 * @return the state
	 */
	public static HostIdKeys[] getState() {
		return state;
	}
	static {
		// At class initialization state is still null, so this block leaves it null; only setState
		// gives it a value.
		if (getState() != null)
			setState(new HostIdKeys[4]);
	}
}
