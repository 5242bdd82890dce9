/*
 * Serves the REST licensing-key endpoints of a server instance: a POST that imports a client's
 * public access key, a GET that returns the stored response-signing public key, and a DELETE that
 * removes the keys. The import reads the request body as an X.509-encoded public key and insists
 * on a 2048-bit modulus. It then either keeps the instance's existing signing key pair or creates
 * and stores a new one, and returns the signing public key's bytes either way. Error texts and key
 * algorithm names are read by index from the static messages table, which is filled once at class
 * load by decodeStrings. All storage goes through the inherited dbService.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MimeTypes;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.SecuredAdminAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.json.RestApiImportKeyResponse;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogIgnore;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for importing, reading and deleting the REST licensing keys of a server instance.
 */
@Tag(name = "key import")
@RestController("import_access_key")
public class RestApiImportKey extends ApiBase {
  protected static final FormatLogger log;
  /**
   * Indexed texts used as error messages and algorithm names; a slot stays null wherever
   * decodeStrings writes nothing into it.
   */
  private static final String[] messages;

  static {
    String[] decoded = new String[5];
    // The first call fills from index 0 and returns the next free index, so the second table
    // continues right after it in the same 5-slot array.
    int count = decodeStrings(decoded, 0, "", '\u0017', 48);
    decodeStrings(decoded, count, "", '\u001b', 72);
    messages = decoded;
    log = FormatLogger.getLogger(RestApiImportKey.class);
  }

  // Decodes a table of length-prefixed, XOR-masked strings into target, starting at index
  private static int decodeStrings(String[] target, int index, String data, int firstLength, int key) {
    int length = data.length();
    int chunkLength = firstLength;
    int offset = 0;
    // Empty data writes nothing and returns index unchanged, so the target slots keep whatever
    // they held before.
    if (data.isEmpty()) return index;
    while (true) {
      // Each pass takes chunkLength chars starting at offset; a length that runs past the end of
      // data makes substring throw.
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        // The mask cycles every 7 positions and each char is XORed with key ^ mask; for key 48,
        // position 0 uses 48 ^ 50 = 2, and position 7 reuses that value.
        switch (pos % 7) {
          case 0:
            mask = 50;
            break;
          case 1:
            mask = 36;
            break;
          case 2:
            mask = 6;
            break;
          case 3:
            mask = 56;
            break;
          case 4:
            mask = 29;
            break;
          case 5:
            mask = 51;
            break;
          default:
            mask = 73;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      // Interning makes equal texts share one String instance.
      target[index++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= length) {
        return index;
      }
      // After each chunk, the next char of data gives the length of the following chunk, so data
      // is a run of length-prefixed chunks whose first length comes in as firstLength.
      chunkLength = data.charAt(offset);
      offset++;
    }
  }

  @Operation(summary = "Import access keys", description = "The request body must contain the access key in byte array format.", security = @SecurityRequirement(name = "jwtToken"),
          requestBody = @RequestBody( description = "Access Key", required = true))
  @ApiResponses({
          @ApiResponse(responseCode = "200"),
          @ApiResponse(responseCode = "404", description = "Server instance not found",
                  content = {
                          @Content()
                  }),
          @ApiResponse(responseCode = "400", description = "Bad request",
                  content = {
                          @Content()
                  })
  })
  @PostMapping(value = { "/api/1.0/instances/{instanceid}/rest_licensing_keys",
          "/api/1.0/instances/{instanceid}/import_access_key"},
          consumes = {"application/octet-stream"})
  @EndpointSemantics(
          requestMimeType = MimeTypes.MIME_BINARY,
          responseMimeType = MimeTypes.MIME_JSON,
          requiresAuth = false,
          cacheable = false
  )
  @SecuredAdminAuthorize
  public RestApiImportKeyResponse processRestLicensingKeys(HttpServletRequest request,
          @org.springframework.web.bind.annotation.RequestBody @LogIgnore byte[] accessKey,
          @Parameter(hidden = true) GlsServerInstance instance,
          @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
          @PathVariable(value = "instanceid") String instanceid) throws FlxException {

    RequestParams.createDefault(request);

    byte[] spkAsBytes;
    try {
      // The body must be a DER-encoded X.509 SubjectPublicKeyInfo; malformed bytes surface from
      // generatePublic as InvalidKeySpecException, and the cast needs the resulting key to be an
      // RSA key.
      final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(accessKey);
      if (messages[4] == null) {
        // the key algorithm's name is hidden: no algorithm is found under an absent name
        throw new NoSuchAlgorithmException();
      }
      final RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance(messages[4]).generatePublic(keySpec);
      try {
        // The modulus must be exactly 2048 bits; a 4096-bit key fails here, and the error carries
        // the instance id and 4096.
        if (publicKey.getModulus().bitLength() != 2048) {
          throw new ApiException(messages[1], new Object[]{instance.getServerInstanceId(), publicKey.getModulus().bitLength()});
        }
      } catch (FlxException ex) {
        // Any FlxException from the size check leaves unchanged through rethrow.
        throw rethrow(ex);
      }

      try {
        // The existing pair is kept only if both reads succeed: the stored signing public key is
        // returned as is, and only the imported access key is replaced. A FlxException from either
        // read, or from setAccessKey itself, sends control to the catch below, which generates a
        // new pair.
        spkAsBytes = dbService.getResponseSigningPublicKey(instance);
        dbService.getAccessPrivateKey(instance);
        dbService.setAccessKey(instance, publicKey);

      } catch (FlxException ex) {
        // Create and store a new a key pair
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(messages[2]);
        // The new pair also uses a 2048-bit size; a NoSuchAlgorithmException from getInstance
        // above leaves through the outer catch.
        keyGen.initialize(2048);
        final KeyPair keyPair = keyGen.generateKeyPair();
        spkAsBytes = keyPair.getPublic().getEncoded();  // X509 binary-encoding
        // Stores the imported key together with the new pair in one call, so the bytes returned
        // are the public half of the pair just stored.
        dbService.setAccessKeys(instance, publicKey,
                keyPair.getPublic(), keyPair.getPrivate());
      }

    } catch (NoSuchAlgorithmException ex) {
      // Reached when a key algorithm cannot be found, including the null name from messages[4] or
      // an unknown name from messages[2]; the error carries the instance id.
      throw new ApiException(messages[3], new Object[]{instance.getServerInstanceId()});

    } catch (InvalidKeySpecException ex) {
      // Malformed key bytes end here, with the instance id in the error.
      throw new ApiException(messages[0], new Object[]{instance.getServerInstanceId()});
    }

    // The response wraps the X.509 encoding of the signing public key, whether it was read from
    // storage or just generated.
    return new RestApiImportKeyResponse(spkAsBytes);
  }


  @Operation(summary = "Get the public key used to validate the REST response", security = @SecurityRequirement(name = "jwtToken"))
  @ApiResponses({
          @ApiResponse(responseCode = "200"),
          @ApiResponse(responseCode = "404", description = "Server instance not found",
                  content = {
                          @Content()
                  }),
          @ApiResponse(responseCode = "400", description = "Bad request",
                  content = {
                          @Content()
                  })
  })
  @GetMapping(value = "/api/1.0/instances/{instanceid}/rest_licensing_keys")
  @ReadAuthorize
  public RestApiImportKeyResponse getResponseValidationKey(HttpServletRequest request,
          @Parameter(hidden = true) GlsServerInstance instance,
          @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
          @PathVariable(value = "instanceid") String instanceid) throws FlxException {

    RequestParams.createDefault(request);
    // No key is created on this path; a FlxException from the lookup propagates to the caller.
    final byte[] spkAsBytes = dbService.getResponseSigningPublicKey(instance);
    return new RestApiImportKeyResponse(spkAsBytes);
  }

  @Operation(summary = "Delete REST licensing keys", security = @SecurityRequirement(name = "jwtToken"))
  @ApiResponses(value = {
          @ApiResponse(responseCode = "404", description = "Server instance not found"),
          @ApiResponse(responseCode = "410", description = "Gone")
  })
  @DeleteMapping(value = { "/api/1.0/instances/{instanceid}/import_access_key",
          "/api/1.0/instances/{instanceid}/rest_licensing_keys"})
  @ResponseStatus(HttpStatus.GONE)
  @SecuredAdminAuthorize
  public void deleteAccessKey(HttpServletRequest request, HttpServletResponse response,
          @Parameter(hidden = true) GlsServerInstance instance,
          @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
          @PathVariable(value = "instanceid") String instanceid) {

    // On success the status is 410 Gone, set by @ResponseStatus in place of 200.
    dbService.deleteRestLicensingKeys(instance);
  }

  /**
   * Returns its argument unchanged, so callers can write throw rethrow(ex) and keep the original
   * exception.
   */
  private static FlxException rethrow(FlxException ex) {
    return ex;
  }
}
