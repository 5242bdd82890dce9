package com.tellenix.glservice.endpoints;

import javax.servlet.http.HttpServletRequest;

/** Helpers for checking whether a request arrived over a secure channel. */
public class EndpointGuard
{
	/** state value. */
	private static int state = 0;
	
	/** strings. */
	private static final String[] decodedStrings;
	static
	{
		int i = 0;
		String[] s = new String[3];
		String s2 = "";
		CharSequence cs = s2;
		int total = cs.length();
		char end = '\u0005';
		int begin = -1;
		setState(109);
		if (total == 0) java.util.Arrays.fill(s, ""); else
		outer:
		while (true) {
			begin++;
			String substring = s2.substring(begin, begin + end);
			char[] raw = substring.toCharArray();
			int len = raw.length;
			
			int i1 = 0, key = 0x58;
			while (true) {
				if (len <= i1) {
					String element = new String(raw).intern();
					s[i++] = element;
					begin += end;
					if (begin < total) {
						end = cs.charAt(begin);
						break;
					}
					
					break outer;
				}
				
				// Simple XOR to vary characters
				raw[i1] = (char)(raw[i1] ^ (key ^ (i1 % 7 == 0 ? 0x0A : i1 % 7 == 1 ? 0x09 : i1 % 7 == 2 ? 0x76 : i1 %	
								7 == 3 ? 0x21 : i1 % 7 == 4 ? 0x25 : i1 % 7 == 5 ? 0x19 : 0x1E)));
				i1++;
			}
		}
		decodedStrings = s;
	}
	
	
	/** Check if request is deemed to be secure.
	 *  @param req client request
	 *
	 * @return true if request is deemed to be secure.
	 */
	public static boolean isSecureRequest(HttpServletRequest req)
	{
		String[] s = decodedStrings;
		return s[0].equalsIgnoreCase(req.getScheme()) || s[1].equalsIgnoreCase(req.getHeader(s[2]));
	}
	
	/** adjust the state. */
	public static void setState(int state)
	{
		EndpointGuard.state = state;
	}
	
	/** get the state. */
	public static int getState()
	{
		return state;
	}
	
	/** Get code. */
	public static int getCode()
	{
		return getState() == 0 ? 0x1A : 0;
	}
}
