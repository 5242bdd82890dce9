/*
 * Holds a JSON Web Token string and its expiry as the body returned by the authorize endpoint; the
 * expiry is written under "expires" through UtcDateSerializer. A static flag, cleared at class
 * load and exposed by setFlag, isFlag and isNotFlag, is read by ExceptionAdviceController when it
 * builds 404 responses. toString prints a fixed prefix and the expiry, never the token.
 */
package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/** Authorize response. */
@Schema(description = "Security Token to be supplied to secure endpoints.", name = "SecurityToken")
public class RestApiAuthorizeCommon$Token
{
	private final String token;
	private final Date expiry;
	/**
	 * One process-wide value shared by every instance, not a per-token setting.
	 */
	private static boolean flag;
	private static final String prefix;
	static
	{
		setFlag(false);
		
		CharSequence charSequence = "";
		char[] array = charSequence.toString().toCharArray();
		int length = array.length;
		
		for (int i = 0; length > i; i++) {
			char charAt = array[i];
			int n = 0;
			switch (i % 7)
			{
			case 0:
				n = 14;
				break;
			case 1:
				n = 123;
				break;
			case 2:
				n = 59 - 6;
				break;
			case 3:
				n = 81;
				break;
			case 4:
				n = 122;
				break;
			case 5:
				n = 17;
				break;
			default:
				n = 83;
			}

			// Each char is XORed with 27 combined with a value picked by its position modulo 7.
			// For example, position 9 gives 9 % 7 = 2, so n = 59 - 6 = 53 and the char is XORed
			// with 27 ^ 53 = 46.
			array[i] = (char)(charAt ^ (27 ^ n));
		}

		prefix = new String(array).intern();
	}
	
	/** Construct with supplied values. */
	public RestApiAuthorizeCommon$Token(String token, Date expires)
	{
		this.token = token;
		this.expiry = expires;		
	}
	
	/** Get token string. */
	@JsonProperty("token")
	@Schema(description = "JSON Web Token", name = "token", required = true)
	public String getToken()
	{
		return token;
	}
	
	/** Get token expiry. */
	@JsonProperty("expires")
	@Schema(description = "Expiry date & time for token.", name = "expires", required = true)
	@JsonSerialize(using= UtcDateSerializer.class)
	public Date expires()
	{
		return expiry;
	}

	public String toString()
	{
		// Concatenation renders a null expiry as "null" instead of throwing.
		return prefix + expiry + "";
	}
	public static void setFlag(boolean flag)
	{
		RestApiAuthorizeCommon$Token.flag = flag;
	}
	public static boolean isFlag()
	{
		return flag;
	}
	public static boolean isNotFlag()
	{
		return !RestApiAuthorizeCommon$Token.isFlag();
	}
}
