/*
 * Reads a text license file into Feature objects that are added to the inherited record.
 * parseLicense joins backslash-continued physical lines into logical lines, splits each into key
 * or key=value tokens, and dispatches on the first token. SERVER lines contribute host ids that
 * are attached to every FEATURE or INCREMENT line parsed after them, a few known keywords are
 * skipped, and anything else is reported. Problems are collected rather than thrown: a bad feature
 * or server line adds one entry to parseErrors and is dropped, while tolerable oddities go to
 * parseWarnings.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.signer.Signer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlexLicenseRecord extends LicenseRecord {
	
	public FlexLicenseRecord() {
		this(null, null);
	}

	/**
	 * A null vendorName accepts any vendor on feature lines. When it is set, a line naming a
	 * different vendor is rejected, and the name becomes the vendor of features whose line omits
	 * it.
	 */
	public FlexLicenseRecord(Signer signer, String vendorName) {
		super(signer);
		this.vendorName = vendorName;
	}
	
	public FlexLicenseRecord(Signer signer) {
		this(signer, null);
	}

	
	public void parseLicense(byte[] data) throws IOException, Record.ParseException {
		parseLicense(new ByteArrayInputStream(data));
	}
	
	public void parseLicense(InputStream data) throws IOException, Record.ParseException {
		// Clearing here lets one instance be reused; otherwise server host ids and messages from a
		// previous file would carry into this parse.
		reset();
		serverHostIds.clear();
		parseErrors.clear();
		parseWarnings.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
		boolean firstLine = true;
		while (true) {
			LicenseLine line = readLogicalLine(reader, firstLine);
			if (line == null)
				break;
			firstLine = false;
			
			String keyword = line.getKeyword();
			if (keyword.equals("FEATURE") || keyword.equals("INCREMENT")) {
				addFeatureLine(line);
			} else if (keyword.equals("SERVER")) {
				addServerLine(line);
			} else if (keyword.equalsIgnoreCase("VENDOR") || keyword.equals("DAEMON") ||
					keyword.equals("PACKAGE") || keyword.equals("UPGRADE") ||
					keyword.equals("USE_SERVER")) {
				continue;			// known line types that are ignored
			} else {
				// Unknown keywords are recorded but do not stop parsing; only VENDOR is compared
				// case-insensitively.
				parseErrors.add("Unknown line type: " + line.getRawText());
			}
		}
	}

	public List<String> getParseErrors() {
		return parseErrors;
	}
	
	public List<String> getParseWarnings() {
		return parseWarnings;
	}

    public boolean isLegacyVersionFormat() {
        return legacyVersionFormat;
    }

    /**
     * Must be set before parseLicense, because every feature line reads it to validate and convert
     * its version.
     */
    public void setLegacyVersionFormat(boolean legacyVersionFormat) {
        this.legacyVersionFormat = legacyVersionFormat;
    }

    /**
     * Comment lines that start with # after trimming are skipped, even between continuations. A
     * trailing backslash is dropped and the next line is appended after one space, so "FEATURE f
     * \" then "  v 1.0" gives "FEATURE f v 1.0". Blank lines are skipped because an empty result
     * forces another read. Returns null only at end of input with nothing collected.
     */
    private LicenseLine readLogicalLine(BufferedReader reader, boolean firstLine) throws IOException {
		String result = "";
		boolean continuationNeeded = true;
		while (continuationNeeded) {
			String line = reader.readLine();
			if (line == null)
				break;
			
			if (firstLine) {
			    if (line.startsWith("\uFEFF")) {       // Handle UTF-8 BOM
			        line = line.substring(1);
			    } else if (line.startsWith("\u00ef\u00bb\u00bf")) {
			        line = line.substring(3);
			    }
			    firstLine = false;
			}
			
			line = line.trim();
			if (line.startsWith("#"))
				continue;
			continuationNeeded = line.endsWith("\\");
			if (continuationNeeded) {
				line = line.substring(0, line.length() - 1);
			}
			result = (result + " " + line).trim();
			if (result.length() == 0) {
				continuationNeeded = true;
			}
		}
		return (result.length() == 0) ? null : new LicenseLine(result);
	}
	
	/**
	 * The keyword is the first token as rendered by LineToken.toString, so a line starting
	 * "FEATURE=x" has keyword "FEATURE=x" and is reported as unknown.
	 */
	private static class LicenseLine {
		
		public LicenseLine(String rawLine) {
			this.rawText = rawLine;
			Matcher matcher = TOKEN_PATTERN.matcher(rawLine);
			while (matcher.find()) {
				tokens.add(new LineToken(matcher.group("k1"), matcher.group("k2"), 
						matcher.group("v1"), matcher.group("v2")));
			}
		}
		
		public String getKeyword() {
			return tokens.size() > 0 ? tokens.get(0).toString() : "";
		}
		
		public List<LineToken> getTokens() {
			return tokens;
		}
	
		public String getRawText() {
			return rawText;
		}

		private List<LineToken> tokens = new LinkedList<LineToken>();
		private String rawText;
		/**
		 * A token is a quoted or unquoted key, optionally followed by = and a quoted or unquoted
		 * value. Quotes let values hold spaces: HOSTID="ANY 1a2b" gives key HOSTID and value ANY
		 * 1a2b.
		 */
		private static Pattern TOKEN_PATTERN = Pattern.compile(
				"(\"(?<k1>[^\"]+)\"|(?<k2>[^\\s=]+))(=(\"(?<v1>[^\"]*)\"|(?<v2>[^\\s]*)))?");
	}
	
	private static class LineToken {
		
		public LineToken(String k1, String k2, String v1, String v2) {
			this.key = k1 != null ? k1 : k2;
			this.value = v1 != null ? v1 : v2;
		}

		@Override
		public String toString() {
			if (value == null)
				return key;
			return key + '=' + value;
		}
		
		public String key;
		public String value;
	}
	
	/**
	 * The layout is name, optional vendor, version, expiration, count, then keyword options. The
	 * vendor is found by elimination: in "FEATURE f1 vend 1.0 permanent 5" the third token is
	 * neither a version nor a date and the fourth is not a date, so vend is the vendor and 1.0 the
	 * version. In "FEATURE f1 1.0 permanent 5" the third token already matches the version
	 * pattern, so no vendor is read.
	 */
	private void addFeatureLine(LicenseLine lineDef) {
		try {
			String type = lineDef.getKeyword();
			Feature.Type featureType = Feature.Type.IncrementType;
			if (type.equals("FEATURE"))
				featureType = Feature.Type.FeatureType;
			
			List<LineToken> tokens = lineDef.getTokens();
			int i = 1;
			if (tokens.size() < i + 2)
				throw new Exception("Feature line too short, expected feature name/version to be present: " + lineDef.getRawText());
			String productId = tokens.get(i++).toString();
			String vendorDaemon = tokens.get(i++).toString();
			String vendorString = (vendorName == null) ? "" : vendorName;
			String expiration = null;
			if (!(VERSION_PATTERN.matcher(vendorDaemon).matches() || 
					EXPIRATION_PATTERN.matcher(vendorDaemon).matches())) {
				if (tokens.size() < i + 1)
					throw new Exception("Feature line too short, expected version/expiration to be present: " + lineDef.getRawText());
				expiration = tokens.get(i++).toString();
				if (!EXPIRATION_PATTERN.matcher(expiration).matches()) {
					// The second token was the vendor name, so shift the expected positions.
					vendorString = vendorDaemon;
					vendorDaemon = expiration;
					expiration = null;
					if (vendorName != null && (! vendorString.equals(vendorName)))
						throw new Exception("Mismatched vendor name on feature: " + productId + "/" + vendorDaemon);
				}
			}
			
			// A date in the version slot, as in "FEATURE f1 permanent 5", means the version was
			// left out.
			String version = vendorDaemon;
			if (EXPIRATION_PATTERN.matcher(version).matches())
				throw new Exception("Missing feature version: " + lineDef.getRawText());

			if (!Feature.validateVersion(version, legacyVersionFormat)) 
				throw new Exception("Invalid feature version: " + version);
			
			if (legacyVersionFormat) {
			    version = Feature.convertLegacyVersion(version);
			}
			
			version = Feature.trimVersion(version);
			
			if (expiration == null) {
				if (tokens.size() < i + 1)
					throw new Exception("Feature line too short, expected expiration to be present: " + lineDef.getRawText());
				expiration = tokens.get(i++).toString();
			}
			
			expiration = validateDate("expiration", expiration);
			
			if (tokens.size() < i + 1)
				throw new Exception("Feature line too short, expected count to be present: " + lineDef.getRawText());
			
			Feature feature = new Feature(featureType, productId, vendorString, version, expiration);
			
			String count = tokens.get(i++).toString();
			// uncounted and uncapped match in any case; any other count must be a non-negative
			// long, so "-1" or "many" rejects the whole line.
			if (count.equalsIgnoreCase("uncounted")) {
				feature.setUncounted();
			} else  if (count.equalsIgnoreCase("uncapped")) {
				feature.setUncappedCount();
			} else {
				feature.setCount(parseLongValue("feature count", count));
			}
			
			// A bare 12-hex-digit token is tolerated only in this first option slot, directly
			// after the count.
			int firstOptionIndex = i;
			for (; i < tokens.size(); i++) {
				LineToken token = tokens.get(i);
				String key = token.key;
				String value = token.value;
				// Option keys are case-sensitive, and unknown keys only add a warning, but a value
				// that fails validation throws and drops the whole feature.
				if (key.equals("OVERDRAFT")) {
					if (!isOverdraftAllowed()) {
						parseWarnings.add("Overdraft is not allowed for features in this record type.");
					} else if ("uncapped".equalsIgnoreCase(value)) {
						feature.setUncappedOverdraft();
					} else {
						feature.setOverdraft(parseLongValue(key, value));
					}
				} else if (key.equals("ISSUED")) {
					feature.setIssuedDate(validateDate(key, value));
				} else if (key.equals("START")) {
					feature.setStartDate(validateDate(key, value));
				} else if (key.equals("HOSTID")) {
					feature.setHostId(parseHostIdStruct(requireValue(key, value)));
				} else if (key.equals("FEATURE_ID")) {
					feature.setFeatureId(value);
				} else if (key.equals("VENDOR_STRING")) {
					feature.setVendorString(requireValue(key, value));
				} else if (key.equals("SN")) {
					feature.setSerialNumber(requireValue(key,  value));
				} else if (key.equals("ISSUER")) {
					feature.setIssuer(requireValue(key, value));
				} else if (key.equals("NOTICE")) {
					feature.setNotice(requireValue(key,  value));
				} else if (key.equals("MODEL")) {
					// concurrent sets nothing. A metered feature is kept even when metered
					// features are not allowed, with only a warning.
					if ("concurrent".equalsIgnoreCase(requireValue(key, value))) {
						// concurrent needs nothing set
					} else if ("metered".equalsIgnoreCase(value)) {
						feature.setMetered(true);
						if (!areMeteredFeaturesAllowed()) {
							parseWarnings.add("Metered features are not allowed for this record type.");
						}
					} else {
						parseWarnings.add("Unknown MODEL value ignored: " + value);
					}
				} else if (key.equals("UNDO_INTERVAL")) {
					feature.setUndoInterval(parseIntValue(key, value));
				} else if (key.equals("REUSABLE")) {
					feature.setReusable(true);
				} else if (key.equals("METERED")) {
					feature.setMetered(true);
				} else if (key.equals("BORROW_INTERVAL")) {
					feature.setBorrowInterval(parseDurationValue(key, value));
				} else if (key.equals("RENEW_INTERVAL")) {
					feature.setRenewInterval(parseBoundedInt(key, value, 100));
				} else if (key.equals("ACTIVATE_ONCE")) {
					feature.setActivateOnce(true);
				} else if (key.equals("ENTITLEMENT_EXPIRATION")) {
					feature.setEntitlementExpiration(validateDate(key, value));
				} else if (key.equals("SIGN")) {
					// Feature-level signature, skipped
				} else if (i == firstOptionIndex && ETHERNET_PATTERN.matcher(key).matches()) {
					// Ethernet-like hostid without HOSTID= prefix right after the count, ignored
				} else {
					parseWarnings.add("Unknown keyword ignored: " + key);
				}
			}
			
			// These consistency checks only warn: UNDO_INTERVAL and REUSABLE need a metered
			// feature, and on a metered one they exclude each other.
			if (!feature.isMetered()) {
				if (feature.getUndoInterval() != 0) {
					parseWarnings.add("Undo interval only allowed on metered features.");
				}
				if (feature.isReusable()) {
					parseWarnings.add("Reusable attribute only allowed on metered features.");
				}
			} else {
				if (feature.getUndoInterval() > 0 && feature.isReusable()) {
					parseWarnings.add("Can't combine reusable attribute with undo interval.");
				}
			}
			
			// Add the server records for this feature
			for (HostIdStruct hostIdStruct : serverHostIds) {
				// Only SERVER lines read earlier in the file are present here, so a SERVER line
				// placed after a feature does not apply to it.
				feature.addServerHostId(hostIdStruct);
			}
			
			addFeature(feature);
		} catch (Exception ex) {
			// Any failure above, including a host id parse error, becomes one error entry, and the
			// feature is not added.
			parseErrors.add(ex.getLocalizedMessage());
		}
	}

	private void addServerLine(LicenseLine lineDef) {
		// Server host ids parsed here are attached to the features parsed after this line.
		String rawLine = lineDef.getRawText();
		try {
			List<LineToken> tokens = lineDef.getTokens();
			if (tokens.size() < 3)
				throw new Exception("Server line too short");
			// The layout is SERVER, name, host id spec; later tokens are not read.
			String hostSpec = tokens.get(2).toString();
			HostIdStruct hostIdStruct = parseHostIdStruct(hostSpec);
			serverHostIds.add(hostIdStruct);
		} catch (Exception ex) {
			parseErrors.add(ex.getLocalizedMessage() + ": " + rawLine);
		}
	}

	private FlexHostIdStruct parseHostIdStruct(String hostIdSpec) throws Exception {
		return new FlexHostIdStruct(hostIdSpec);
	}
	
	private int parseIntValue(String keyword, String valueSpec) throws Exception {
		return parseBoundedInt(keyword, valueSpec, null);
	}		
	
	/**
	 * Integer.parseInt rejects null, non-digits and out-of-range values, all reported as an
	 * invalid number. A null upperBound means no limit; otherwise the bound is inclusive, so 100
	 * passes and 101 fails for RENEW_INTERVAL.
	 */
	private int parseBoundedInt(String keyword, String valueSpec, Integer upperBound) throws Exception {
		int result = 0;
		try {
			result = Integer.parseInt(valueSpec);		
		} catch (Exception ex) {
			throw new Exception("Invalid number for " + keyword + ": " + valueSpec);
		}
		if (result < 0)
			throw new Exception("Value for " + keyword + " can't be negative: " + valueSpec);
		if (upperBound != null && result > upperBound.intValue()) {
			throw new Exception("Value for " + keyword + " can't be larger than " + upperBound + ": " + valueSpec);
		}
		return result;
	}
	
	private long parseLongValue(String keyword, String valueSpec) throws Exception {
		long result = 0;
		try {
			result = Long.parseLong(valueSpec);
		} catch (Exception ex) {
			throw new Exception("Invalid value for " + keyword + ": " + valueSpec);
		}
		if (result < 0)
			throw new Exception("Value for " + keyword + " can't be negative: " + valueSpec);
		return result;
	}
	
	private int parseDurationValue(String keyword, String valueSpec) throws Exception {
		return StringUtil.fromDuration(valueSpec, keyword);
	}

	/**
	 * This separates a bare keyword (null value) from KEY=; an empty value passes.
	 */
	private String requireValue(String keyword, String value) throws Exception {
		if (value == null)
			throw new Exception("Missing value for " + keyword);
		return value;
	}
	
	/**
	 * Any exception from the date parser becomes an invalid date error naming the keyword. A null
	 * result turns the value into "permanent", and 1-Jan-2030 comes back as 1-jan-2030.
	 */
	private String validateDate(String keyword, String value) throws Exception {
		requireValue(keyword, value);
		try {
			// Parse the date to validate; the original string is returned in lower case.
			if (null == DateUtil.parseFlexDate(value, false))
			    value = "permanent";
		} catch (Exception ex) {
			throw new Exception("Invalid date format for " + keyword + ": " + value);
		}
		return value.toLowerCase();
	}
	
	private List<HostIdStruct> serverHostIds = new ArrayList<HostIdStruct>();
	private List<String> parseErrors = new LinkedList<String>();
	private List<String> parseWarnings = new LinkedList<String>();
	private String vendorName;
	private boolean legacyVersionFormat;
	
	/**
	 * Both parts are optional, so "10", "1.2", "." and the empty string all match; it only decides
	 * whether the third token can be a version.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile("(\\d*)(\\.(\\d*))?");
	private static Pattern EXPIRATION_PATTERN = Pattern.compile("(?i:permanent|\\d+-(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)-\\d+)");
	private static Pattern ETHERNET_PATTERN = Pattern.compile("[0-9A-Fa-f]{12}");	
}
