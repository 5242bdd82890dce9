package com.tellenix.lm.binary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates an InputStream from the contents of an InputStream that contains 
 *  lines consisting of either hexadecimal (0x-prefixed) or decimal bytes separated by whitespace. 
 *  
 * Example: Line containing:
 *    01 02 03 0145 155 0x67
 * This would be converted to a stream that would respond to reads with:
 *    1 2 3 145 155 103
 *
 */
public class ParsedByteInputStream extends InputStream {
	
	public ParsedByteInputStream(InputStream in) {
		reader = new BufferedReader(new InputStreamReader(in));		
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public int read() throws IOException {
		// Moves to the next line when the current one has no more numbers. Lines without numbers
		// are skipped, and end of input returns -1.
		while(matcher == null || !matcher.find()) {
			line = reader.readLine();
			if(line == null) {
				return -1;
			}
			matcher = numberPattern.matcher(line);
		}
		
		// Hex is tried first, so "0x67" reads as 103, not 0. Only the low 8 bits are kept, so
		// "0x1FF" and "-1" both give 255. Values beyond int range throw NumberFormatException.
		if(matcher.group(1) != null) {
			return Integer.valueOf(matcher.group(1).substring(2), 16).intValue() & 0xff;
		} else {
			return Integer.valueOf(matcher.group(2)).intValue() &0xff;
		}
	}

	private BufferedReader reader;
	private String line;
	private Matcher matcher;
	
	private static Pattern numberPattern = 
		Pattern.compile("(?:(0x[\\da-f]+)|(-?\\d+))", Pattern.CASE_INSENSITIVE);
}
