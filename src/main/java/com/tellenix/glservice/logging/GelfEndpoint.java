package com.tellenix.glservice.logging;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class GelfEndpoint {
	private final String host;
	private short port = 12201;
	private String protocol = constants[3];

	public GelfEndpoint(final String spec) {
		final int count1 = LoggingBootstrap.getState();
		final int count = count1;
		final List<String> split = Splitter.on("").omitEmptyStrings().splitToList(Objects.requireNonNull(spec));
		if (split.isEmpty() || split.size() > 3) {
			throw new IllegalArgumentException(constants[0]);
		}
		try {
			switch (split.size()) {
				case 1:
					host = split.get(0);
					break;
				case 2:
					String protocol = split.get(0);
					if (protocol.equalsIgnoreCase(constants[1])) {
						this.protocol = constants[5];
						host = split.get(1);
						break;
					}
					if (protocol.equalsIgnoreCase(constants[6])) {
						this.protocol = constants[6];
						host = split.get(1);
						break;
					}
					host = protocol;
					port = Short.parseShort(split.get(1));
					break;
				case 3:
					this.protocol = split.get(0).toLowerCase(Locale.ENGLISH);
					if (!this.protocol.equals(constants[6]) && !this.protocol.equals(constants[5])) {
						throw new IllegalArgumentException(constants[4]);
					}
					host = split.get(1);
					port = Short.parseShort(split.get(2));
					break;
				default:
					throw new IllegalArgumentException(constants[7]);
			}
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(constants[2]);
		}
		if (FlowGuard.current() != null) {
			LoggingBootstrap.setState(count + 1);
		}
	}

	public static boolean isValid(final String spec) {
		try {
			new GelfEndpoint(spec);
			return true;
		} catch (IllegalArgumentException | NullPointerException e) {
			return false;
		}
	}

	public String getHost() {
		return host;
	}

	public short getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getProtocolAndHost() {
		return protocol + "" + host;
	}

	private static final String[] constants;

	// decodes the packed string table, which is stored in two blocks with different keys
	static {
		final String[] strings = new String[8];
		String s = "";
		int j = 0;
		char c = '\u001d';
		int l = "".length();
		int m = -1;
		int key = 18;
		int mode = -1;
		if (l == 0) constants = strings; else {
		m++;
		String s1 = s.substring(m, m + c);
		while (true) {
			char[] chars = s1.toCharArray();
			int idx = 0;
			while (chars.length > idx) {
				char current = chars[idx];
				char modifier;
				switch (idx % 7) {
					case 0:
						modifier = '\017';
						break;
					case 1:
						modifier = '\036';
						break;
					case 2:
						modifier = 'q';
						break;
					case 3:
						modifier = '2';
						break;
					case 4:
						modifier = 'G';
						break;
					case 5:
						modifier = 'G';
						break;
					default:
						modifier = 'z';
				}
				chars[idx] = (char) (current ^ (key ^ modifier));
				idx++;
			}
			strings[j++] = new String(chars).intern();
			m += c;
			if (m < l) {
				c = s.charAt(m);
			} else if (mode == 0) {
				constants = strings;
				break;
			} else {
				s = "";
				l = "".length();
				c = '\u0003';
				m = -1;
				key = 14;
				mode = 0;
			}
			m++;
			s1 = s.substring(m, m + c);
		}
		}
	}
}
