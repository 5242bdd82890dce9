package com.tellenix.glservice.db;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tellenix.glservice.types.FeatureToggle;

public class H2DatabaseProperties {

	private final ConnectionProperties properties = new ConnectionProperties();
	private final Set<String> flags = new HashSet<String>();

	private static final Pattern PROPERTY_PATTERN;
	private static final String[] KNOWN_FLAGS;

	private static final Set<String> IGNORED_KEYS;
	private static final Set<String> FLAG_KEYS;
	private static final Map<String, AbstractPropertyValidator> VALIDATORS;
	private static boolean disabled;
	private static volatile String activeUrl;

	private boolean isPrivateBuild() {
		Package thispackage = this.getClass().getPackage();
		String version = thispackage.getImplementationVersion();
		return version != null && version.endsWith(STRINGS[19]);
	}

	public H2DatabaseProperties() {
		boolean active = BuildFlags.isActive();

		VALIDATORS.put(STRINGS[38], new PairOptionValidator());
		VALIDATORS.put(STRINGS[43], new TripleOptionValidator());
		VALIDATORS.put(STRINGS[51], new AllowedValuesValidator());
		VALIDATORS.put(STRINGS[37], new PageSizeValidator());
		if (isPrivateBuild()) {
			VALIDATORS.put(STRINGS[25], new Max4IntegerValidator());
			VALIDATORS.put(STRINGS[21], new Max4IntegerValidator());
		}
		VALIDATORS.put(STRINGS[24], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[8], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[27], new Max2IntegerValidator());
		VALIDATORS.put(STRINGS[4], new PairOptionValidator());
		VALIDATORS.put(STRINGS[49], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[47], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[14], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[29], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[6], new AltTripleOptionValidator());
		VALIDATORS.put(STRINGS[39], new PairOptionValidator());
		VALIDATORS.put(STRINGS[33], new PairOptionValidator());
		VALIDATORS.put(STRINGS[40], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[9], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[5], new NonNegativeIntegerValidator());
		VALIDATORS.put(STRINGS[12], new NonNegativeIntegerValidator());

		// clears system properties with the reserved prefix, then applies the defaults
		boolean vacuum;
		Iterator<String> names = System.getProperties().stringPropertyNames().iterator();
		while (true) {
			if (names.hasNext()) {
				String pname = names.next();
				vacuum = !STRINGS[26].isEmpty() && pname.startsWith(STRINGS[26]);
				if (!active) {
					break;
				}
				if (vacuum) {
					System.clearProperty(pname);
				}
				continue;
			}

			this.properties.setProperty(STRINGS[30], "");
			this.properties.setProperty(STRINGS[7], STRINGS[44]);
			this.properties.setProperty(STRINGS[10], STRINGS[48]);
			this.properties.setProperty(STRINGS[28], STRINGS[31]);
			this.properties.setProperty(STRINGS[32], STRINGS[3]);

			vacuum = FeatureToggle.ENABLE_H2_VACUUM.isEnabled();
			break;
		}

		if (vacuum) {
			this.properties.setProperty(STRINGS[13], STRINGS[17]);
			if (!active) {
				this.properties.setProperty(STRINGS[13], STRINGS[34]);
			}
		} else {
			this.properties.setProperty(STRINGS[13], STRINGS[34]);
		}
		this.properties.setProperty(STRINGS[22], STRINGS[41]);
		if (H2DatabaseProperties.isEnabled())
			BuildFlags.setActive(!active);
	}

	public ConnectionProperties getProperties() {
		return properties;
	}

	public String constructURL(File dbfile) throws IOException {
		boolean verbose = BuildFlags.isVerbose();
		StringBuilder res = new StringBuilder(STRINGS[1]);
		flagsAndPath: {
			if (!flags.isEmpty()) {
				for (String flag : flags) {
					res.append(flag);
					res.append(':');

					if (verbose) {
						break flagsAndPath;
					}
				}
			}
			res.append(STRINGS[36]);
			res.append(dbfile.getCanonicalPath());
		}
		String params = this.properties.toParameterString();
		if (!params.isEmpty()) {
			res.append(';').append(params);
		}
		activeUrl = res.toString();
		return activeUrl;
	}

	/**
	 * @return the URL of the database last constructed, null before
	 */
	public static String getActiveUrl() {
		return activeUrl;
	}

	public void addDatabaseProperty(String str) {
		boolean active = BuildFlags.isActive();
		String[] parts = str.split("");
		for (String s : parts) {
		
			s = s.toLowerCase();
			Matcher m = PROPERTY_PATTERN.matcher(s);
			if (m.find()) {
				if (VALIDATORS.containsKey(m.group(1))) {
					if (!IGNORED_KEYS.contains(m.group(1))) {
						AbstractPropertyValidator validator = VALIDATORS.get(m.group(1));
						if (!validator.isValid(m.group(2))) {
							throw new IllegalArgumentException(STRINGS[42] + m.group(2));
						}
						properties.setProperty(m.group(1).toLowerCase(), m.group(2));
						if (!active) {
							throw new IllegalArgumentException(STRINGS[52] + s);
						}
					}
				} else {
					throw new IllegalArgumentException(STRINGS[52] + s);
				}
			} else if (FLAG_KEYS.contains(s)) {
				if (s.equalsIgnoreCase(STRINGS[45])) {
					if (flags.contains(STRINGS[18])) {
						throw new IllegalArgumentException(STRINGS[35]);
					}
				} else if (s.equalsIgnoreCase(STRINGS[50])) {
					if (flags.contains(STRINGS[45])) {
						throw new IllegalArgumentException(STRINGS[23]);
					}
				}
				flags.add(s.toLowerCase());
				if (!active) {
					throw new IllegalArgumentException(STRINGS[20] + s);
				}
			} else {
				throw new IllegalArgumentException(STRINGS[20] + s);
			}
			if (!active) {
				break;
			}
		}
	}

	public static String dbpathfromUrl(final String url) {
		int pos = url.indexOf(STRINGS[54]); //$NON-NLS-1$
		if (pos == -1)
			throw new RuntimeException(STRINGS[0]); //$NON-NLS-1$

		String dbpath = url.substring(pos + 5);
		pos = dbpath.indexOf(';');
		if (pos != -1)
			dbpath = dbpath.substring(0, pos);

		return dbpath;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(STRINGS[53]).append(properties).append(STRINGS[55]).append(flags).append("")
				.toString();
	}

	public static void setDisabled(boolean disabled) {
		H2DatabaseProperties.disabled = disabled;
	}

	public static boolean isDisabled() {
		return disabled;
	}

	public static boolean isEnabled() {
		return !isDisabled();
	}

	private static final String[] STRINGS;
	static {
		String[] result = new String[56];
		int i = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u000e';
		int j = -1;
		H2DatabaseProperties.setDisabled(true);
		int[] mask = { 119, 33, 118, 119, 114, 19, 127 };
		int key = 116;
		boolean secondPart = false;
		Arrays.fill(result, "");
		while (true) {
			j++;
			if (encoded.isEmpty()) chunkLength = 0;
			char[] from = encoded.substring(j, j + chunkLength).toCharArray();
			for (int k = 0, keylen = from.length; k < keylen; ++k)
				from[k] = (char) (from[k] ^ (key ^ mask[k % 7]));
			result[i++] = new String(from).intern();
			if ((j += chunkLength) < encodedLength) {
				// each chunk is preceded by its length
				chunkLength = encoded.charAt(j);
			} else if (!secondPart) {
				// the remaining strings come from a second block with its own key
				encoded = "";
				encodedLength = encoded.length();
				chunkLength = '\u0005';
				j = -1;
				key = 27;
				secondPart = true;
			} else {
				STRINGS = result;
				PROPERTY_PATTERN = Pattern
						.compile(STRINGS[46]);
				KNOWN_FLAGS = new String[] { STRINGS[2], STRINGS[11], STRINGS[15] };
				IGNORED_KEYS = Collections.singleton(STRINGS[16]);
				FLAG_KEYS = new HashSet<String>(Arrays.asList(KNOWN_FLAGS));
				VALIDATORS = new HashMap<String, AbstractPropertyValidator>();
				break;
			}
		}

	}
}
