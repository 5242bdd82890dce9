/*
 * Carries the user name and password posted to the authorize endpoints. Jackson builds it through
 * the static @JsonCreator factory, which sets both fields, and skips unknown JSON properties. The
 * protected constructor leaves both fields empty. toString places the user name between two fixed
 * texts from the strings table and leaves the password out.
 */
package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/** Authorize parameters. */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "AuthorizeParams", description = "User name and password for authorization endpoints")
public class RestApiAuthorizeCommon$AuthorizeParams
{
	/**
	 * Both start empty, so an instance from the plain constructor never returns null. The factory,
	 * however, stores whatever Jackson passes, including null for an absent property.
	 */
	private String user = "", password = "";
	
	/** strings. */
	private static final String[] strings;
	static {
		int i = 0;
		String[] s = new String[2];
		String s2 = "";
		int total = s2.length();
		char end = '\u0016';
		int begin = -1;
		// An empty source fills both entries with the empty string. Otherwise each segment, sized
		// by the char before it, is XORed with key combined with a seven-value repeating mask.
		if (s2.isEmpty()) java.util.Arrays.fill(s, ""); else
		outer:
		while (true) {
			begin++;
			char[] raw = s2.substring(begin, begin + end).toCharArray();
			int len = raw.length;
			
			int i1 = 0, key = 10;
			while (true) {
				if (len <= i1) {
					s[i++] = new String(raw).intern();
					begin += end;
					if (begin < total) {
						end = s2.charAt(begin);
						break;
					}
					
					break outer;
				}
				
				raw[i1] = (char)(raw[i1] ^ (key ^ (i1 % 7 == 0 ? 75 : i1 % 7 == 1 ? 74 : i1 % 7 == 2 ? 82 : i1 %
								7 == 3 ? 7 : i1 % 7 == 4 ? 41 : i1 % 7 == 5 ? 1 : 71)));
				i1++;
			}
		}
		strings = s;
	}
	
	/** Construct. */
	protected RestApiAuthorizeCommon$AuthorizeParams()
	{
		// Jackson
	}
	
	/** Get user name. */
	@Schema(description = "user name", required = true)
	@JsonProperty("user")
	public String getUser()
	{
		return user;
	}
	
	/** Get password. */
	@Schema(description = "password (HTTPS should be employed here)", required = true)
	@JsonProperty("password")
	public String getPassword()
	{
		return password;
	}
	
	/** Create with credentials. */
	@JsonCreator
	public static RestApiAuthorizeCommon$AuthorizeParams setPasswords(@JsonProperty("user") String user, 
			@JsonProperty("password") String password)
	{
		// There are no setters, so the factory writes the fields directly on a fresh instance.
		RestApiAuthorizeCommon$AuthorizeParams ap = new RestApiAuthorizeCommon$AuthorizeParams();
		ap.user = user;
		ap.password = password;
		return ap;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String[] s = strings;
		// Only the user name is appended between the two fixed texts; the password never appears
		// in this text.
		sb.append(s[0]);
		sb.append(user);
		sb.append(s[1]);
		return sb.toString();
	}
}
