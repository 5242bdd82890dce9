package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.json.JsonResponse;
import com.tellenix.glservice.endpoints.api.json.RestApiOverageWrapper;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionView.PartitionViewDefault;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for overages
 */
@Tag(name = "overage")
@RestController("overage")
public class RestApiOverages extends ApiBase {

  private static final String[] messages;

  static {
    String[] decoded = new String[3];
    decodeStrings(decoded, 0, "", '\u0004', 66);
    messages = decoded;
  }

  private ObjectMapper objectMapper;

  // Decodes a table of length-prefixed, XOR-masked strings into target, starting at index
  private static int decodeStrings(String[] target, int index, String data, int firstLength, int key) {
    int length = data.length();
    int chunkLength = firstLength;
    int offset = 0;
    if (length == 0) return index;
    while (true) {
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 7) {
          case 0:
            mask = 35;
            break;
          case 1:
            mask = 78;
            break;
          case 2:
            mask = 26;
            break;
          case 3:
            mask = 113;
            break;
          case 4:
            mask = 46;
            break;
          case 5:
            mask = 98;
            break;
          default:
            mask = 102;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      target[index++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= length) {
        return index;
      }
      chunkLength = data.charAt(offset);
      offset++;
    }
  }

  @Autowired
  public void setObjectMapper(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  private final QueryParamFilter queryBuilder = QueryParamFilter
          .createPaginated()
          .addKeys(messages[2]);

  // GET /api/1.0/instances/{instanceid}/overages

  @Operation(summary = "List features in overage", security = @SecurityRequirement(name = "jwtToken"))
  @ApiResponses({
          @ApiResponse(responseCode = "200", description = "Overage Features", content = @Content(mediaType = "application/json",
                  array = @ArraySchema(schema = @Schema(implementation = GlsFeature.class)))),
          @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content)
  })
  @GetMapping(value = "/api/1.0/instances/{instanceid}/overages")
  @ReadAuthorize
  public HttpEntity<JsonResponse> overageFeatures(
          HttpServletRequest request, HttpServletResponse response,
          @Parameter(hidden = true) GlsServerInstance instance,
          @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
          @PathVariable(value = "instanceid") String instanceid) throws FlxException, JsonProcessingException {

    final RequestParams requestParams = RequestParams.create(request, queryBuilder);

    final boolean activeCapabilitiesOnly = RestApiAuthorizeCommon$Token.isFlag();
    final String owner = requestParams.getString(messages[0]);
    final QueryPage queryPage = requestParams.getQueryPage();
    Page overageFeatures;
    
    if (owner == null) {
      overageFeatures = dbService.getOverageFeatures(instance, queryPage.toPageable());

      if (!activeCapabilitiesOnly) {
        overageFeatures = dbService.getFilteredOverageFeatures(instance, owner, queryPage.toPageable());
      }
    }
    else {
      overageFeatures = dbService.getFilteredOverageFeatures(instance, owner, queryPage.toPageable());
    }

    log.fmtDebug(messages[1], overageFeatures.getNumberOfElements(), queryPage);

    final PaginationHeaders paginationHeaders = new PaginationHeaders(
            WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(RestApiOverages.class).overageFeatures(request, response, instance, instanceid)).withSelfRel(),
            queryPage,
            overageFeatures.getTotalElements(),
            overageFeatures.getTotalPages());

    final Class view = PartitionViewDefault.class;

    return new HttpEntity<JsonResponse>(
            new JsonResponse(objectMapper, view, RestApiOverageWrapper.fromPage(overageFeatures)),
            paginationHeaders.getHttpHeaders());
  }
}
