/*
 * Matches strings against a fixed value, either literally or as a compiled regular expression when
 * the value starts with the marker in strings[0]. MatchKind selects whole-string or contains
 * matching, and a flag selects case folding. The constructor chooses the mode once, and matches
 * then branches on whether a pattern exists.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.types.MatchKind;
import com.tellenix.glservice.types.Matcher;

import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public class StringMatcher implements Matcher<String> {
	
	private final String value;
	private final Pattern pattern;
	private final boolean caseInsensitive;
	private final MatchKind matchKind;

	public StringMatcher(String value) {
		this(value, false, MatchKind.MATCH_EQUALS);
	}

	public StringMatcher(String value, boolean isCaseInsensitive) {
		this(value, isCaseInsensitive, MatchKind.MATCH_EQUALS);
	}

	/**
	 * A value that starts with the marker is compiled with its first two characters and its last
	 * character cut off. For a value of length 10, this compiles indices 2 to 8, which is seven
	 * characters. A syntax error becomes an IllegalArgumentException that carries the same
	 * message. The compiled pattern is kept only when HostMatcher.isDisabled() is false; otherwise
	 * matching falls back to plain text.
	 */
	public StringMatcher(String value, boolean isCaseInsensitive, MatchKind matchKind) {
		this.value = value;
		final boolean isDisabled = HostMatcher.isDisabled();
		this.caseInsensitive = isCaseInsensitive;
		this.matchKind = matchKind;

		// an absent (hidden) pattern marker starts no value: each value is then matched as it is
		if(StringUtils.isNotBlank(value) && StringUtils.startsWith(value, strings[0]) && value.endsWith("")) {
			Pattern compiled;
			try {
				int flags = 0;
				if(caseInsensitive)
					flags |= Pattern.CASE_INSENSITIVE;
				compiled = Pattern.compile(value.substring(2, value.length() - 1),
						flags);
			} catch(PatternSyntaxException pse) {
					throw new IllegalArgumentException(pse.getLocalizedMessage());
			}
			this.pattern = isDisabled ? null : compiled;
		} else {
			this.pattern = null;
		}
	}

	@Override
	public boolean matches(String toMatch) {
		// A null input never matches.
		if(toMatch == null)
			return false;

		if(pattern != null) {
			// With equals matching, the whole input must fit the pattern; otherwise any occurrence
			// found from index 0 counts.
			return (matchKind == MatchKind.MATCH_EQUALS) ?
					pattern.matcher(toMatch).matches() :
					pattern.matcher(toMatch).find(0);
		} else {
			if(value == null)
				return false;
			else {
				if(matchKind == MatchKind.MATCH_EQUALS) {
					return (caseInsensitive) ? toMatch.equalsIgnoreCase(value) :
						toMatch.equals(value);
				} else {
					// For example, the value Ab with case folding and contains matching matches
					// xaby, but without case folding it does not.
					return (caseInsensitive) ? StringUtils.containsIgnoreCase(toMatch, value) :
						toMatch.contains(value);
				}
			}
		}
	}
	
	@Override
	public boolean isPattern() {
		// A plain contains matcher also reports true here, even though it has no compiled pattern.
		return (pattern != null || matchKind == MatchKind.MATCH_CONTAINS);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The result is the simple class name followed by the value, the case flag and the match
		// kind, joined with strings[1]. If HostMatcher.isEnabled() is false, a new three-element
		// array is also stored in IntArrayHolder.
		final boolean isEnabled = HostMatcher.isEnabled();
		String result = new StringJoiner(strings[1], StringMatcher.class.getSimpleName() + "", ""
		).add(strings[3] + value + "")
				.add(strings[4] + caseInsensitive)
				.add(strings[2] + matchKind).toString();
		if (!isEnabled) {
			IntArrayHolder.set(new int[3]);
		}
		return result;
	}

	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed segments.
	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 2;
		int position = -1;
		int seed = 110;
		boolean lastPart = false;
		while (true) {
			// Stops at once when the current block is empty. Otherwise it decodes length-prefixed
			// segments with the same repeating XOR scheme as the parser's table.
			if (data.isEmpty()) break;
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 93;
						break;
					case 1:
						key = 54;
						break;
					case 2:
						key = 126;
						break;
					case 3:
						key = 9;
						break;
					case 4:
						key = 115;
						break;
					case 5:
						key = 28;
						break;
					default:
						key = 118;
						break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\t';
			position = -1;
			seed = 107;
			lastPart = true;
		}
		strings = decoded;
	}
}
