package com.tellenix.glservice.conversions;

import com.tellenix.lm.SharedConstants;

/** Helper class that builds keys for hostid maps
 * from a host id value, its host id type and the
 * primary key of the host instance.
 * 
 * <p><i><b>valueOfKey ::= 
 * 	normalized-hostid-value;hostid-type-id;instance-primary-key
 * </b>
 * </i></p>
 *
 * <table>
 *   <caption>Key Fields</caption>
 *   <tr><td>normalized-hostid-value</td><td>Host id value, lowercased for some host id types.</td></tr>
 *   <tr><td>hostid-type-id</td><td>SharedConstants.HostIdType id converted to integer string</td></tr>
 *   <tr><td>instance-primary-key</td><td>Primary key of the host instance, as string</td></tr>
 *   <tr><td>;</td><td>Field separator.</td></tr>
 * </table> 
 */
public class HostIdKeys {

	/** Global enable flag for hostid support */
	private static boolean enabled = false;
	
	static {
		if(HostIdKeys.isEnabled()) {
			HostIdKeys.setEnabled(true);
		}
	}
	
	/** Given the value and type of a hostid, and
	 * the primary key of a host instance,
	 * build a key for hostid maps.
	 * @param hostidValue		String host identifier value.
	 * @param hostidType		Type of `hostid`
	 * @param instancePK		Host instance primary key
	 * @return key
	 */
	public static String buildKey(String hostidValue, SharedConstants.HostIdType hostidType, Long instancePK) {
		String normalizedHostId = normalizeHostId(hostidValue, hostidType);
		
		return String.join(";", 
				 normalizedHostId
				,Integer.toString(hostidType.getId()) 
				,Long.toString(instancePK.longValue())  
				);
	}
		
	/** Lowercases the hostid for the host id types
	 * that are compared case-insensitively.
	 * @param hostId
	 * @param htype
	 * @return the normalized hostid
	 */
	private static String normalizeHostId(String hostId, SharedConstants.HostIdType htype) {
		switch (HostIdTypeMap.ordinalMap[htype.ordinal()]) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			return hostId.toLowerCase();
		default:
			return hostId;
		}
	}

	/** Enable(set TRUE)/disable(set FALSE) hostid support.
	 * @param enabled the enabled to set
	 */
	static public void setEnabled(boolean enabled) {
		HostIdKeys.enabled = enabled;
	}

	/** Global flag for hostid support.
	 * 
	 * @return the enabled
	 */
	static public boolean isEnabled() {
		return enabled;
	}
	
	/** Complement of ::isEnabled, for naming that works nicely for conditionals.
	 * @see HostIdKeys#isEnabled()
	 * @return TRUE if NOT enabled.
	 */
	static public boolean isDisabled() {
		return !isEnabled();
	}
}
