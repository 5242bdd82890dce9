/*
 * Serves /favicon.ico to unauthenticated GET requests, without logging them, by copying a
 * classpath resource into a byte array. A static initializer builds a two-entry string table at
 * class load. strings[1] is the resource path given to getResourceAsStream. strings[0] is the
 * message of the RuntimeException thrown when the resource is absent or cannot be read.
 */
package com.tellenix.glservice.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FavoriteIcon {

	private static final String[] strings;

	static {
		// Encoded chunks; every chunk after the first is prefixed by its length
		String[] decoded = new String[2];
		int count = 0;
		String source = "";
		int length = source.length();
		// The first chunk is 28 chars long, and each later chunk's length is the char just before
		// it: after chunk one, pos is 28, charAt(28) sets the next length, and that chunk starts
		// at 29.
		int chunkLength = 28;
		int pos = 0;
		if (source.isEmpty()) java.util.Arrays.fill(decoded, ""); else
		while (true) {
			char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 33;
					break;
				case 4:
					key = 65;
					break;
				case 5:
					key = 99;
					break;
				default:
					key = 69;
					break;
				}
				// The key is picked by the char's index within its chunk modulo 7, so index 7
				// reuses the key of index 0.
				chars[i] = (char) (chars[i] ^ (42 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) {
				break;
			}
			chunkLength = source.charAt(pos);
			pos++;
		}
		strings = decoded;
	}

	@EndpointSemantics(requiresAuth = false, logged = false)
	@Hidden
	@RequestMapping(value = "/favicon.ico", method = { RequestMethod.GET }, produces = { "image/ico" })
	@ResponseBody
	public byte[] getFile() {
		ByteArrayOutputStream byteS = new ByteArrayOutputStream();
		try(InputStream fis = this.getClass().getResourceAsStream(strings[1])) {
			if (fis != null) {
				byte[] buf = new byte[1024];
				int nread = 0;
	
				while ((nread = fis.read(buf)) > 0) {
					byteS.write(buf, 0, nread);
				}

				return byteS.toByteArray();
			}
		} catch (IOException e) {
			// reported by the exception below
		}
		// Reached when the resource is missing or a read fails; try-with-resources skips closing a
		// null stream.
		throw new RuntimeException(strings[0]);

	}
}
