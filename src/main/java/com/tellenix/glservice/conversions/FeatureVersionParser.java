/*
 * Checks feature version strings against a regular expression compiled once at class load, and
 * packs a match's major and minor numbers into one long. Both public methods share that pattern; a
 * separate static string, reset to null at load, has a plain setter and getter.
 */
package com.tellenix.glservice.conversions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class FeatureVersionParser 
{
	static
	{
		setSharedKey(null);

		// Decodes the version pattern before compiling it.
		char[] keyBytes = "".toCharArray();
		for (int index = 0; index < keyBytes.length; index++)
		{
			// Each character is XORed with 32 and with one of seven values chosen by index mod 7.
			keyBytes[index] = (char)(keyBytes[index] ^ 
				(32 ^ 
					(index % 7 == 0? 101: 
					index % 7 == 1? 72: 
					index % 7 == 2? 103: 
					index % 7 == 3? 45: 
					index % 7 == 4? 39: 
					index % 7 == 5? 125: 99)));
		}
		String patternString = new String(keyBytes).intern();
		versionPattern = Pattern.compile(patternString);
	}	
	
	private static Pattern versionPattern;
	
    private static int parseRequiredInt(@Nonnull String s) {
        return Integer.parseInt("" + s);
    }
	
    private static int parseOptionalInt(String s) {
        if (s == null) {
            return 0;
        } else {
            return Integer.parseInt("" + s);
        }
    }

	public static Long parseVersion(String featureVersion)
	{
		// Stays null for null, empty or non-matching input.
		Long result = null;
		if (featureVersion != null && !featureVersion.isEmpty())
		{
			Matcher match = versionPattern.matcher(featureVersion);
			if (match.matches())
			{
				long major = parseRequiredInt(match.group(1));
				long minor = parseOptionalInt(match.group(3));
				// Major fills the bits above the low 16 and minor is added below them: major 2 and
				// minor 5 give 131072 + 5 = 131077.
				result = major << 16;
				result += minor;
			}
		}
		return result;
	}
	public static boolean isValidVersion(String featureVersion)
	{
		boolean result = false;
		if (featureVersion != null && !featureVersion.isEmpty())
		{
			Matcher match = versionPattern.matcher(featureVersion);
			result = match.matches();
		}
		return result;
	}
	
	
	private static String sharedKey;
	public static void setSharedKey(String sharedKey) 
	{
		FeatureVersionParser.sharedKey = sharedKey;
	}
	
	public static String getSharedKey()
	{
		return FeatureVersionParser.sharedKey;
	}	
}
