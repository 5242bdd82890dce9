/*
 * Carries a public key as raw bytes in the import-key response, with the schema presenting the
 * bytes to JSON clients as a string.
 */
package com.tellenix.glservice.endpoints.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ImportKeyResponse")
public class RestApiImportKeyResponse {
	private byte[] publicKey;

	public RestApiImportKeyResponse(byte[] publicKey){
		this.publicKey = publicKey;
	}

	@Schema(type = "string")
	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
