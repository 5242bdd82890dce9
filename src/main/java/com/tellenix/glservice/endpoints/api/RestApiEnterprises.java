/*
 * Serves a paged list of enterprise IDs to callers with global read rights. The query string
 * selects the page, the database returns that page with totals, and the totals plus a self link
 * become pagination headers on the response.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.GlobalReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.domain.Page;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * RESTful API for listing enterprises.
 */
@RestController("restapi-enterprises")
@Tag(name="enterprises")
public class RestApiEnterprises extends ApiBase {
    
    /**
     * Lists enterprise IDs, one page at a time, with pagination headers.
     */
    @Operation(summary = "List enterprise IDs", 
               security = {@SecurityRequirement(name = "jwtToken")})
    @ApiResponses({
        @ApiResponse(responseCode = "200",
                     content = @Content(array = @ArraySchema(schema=@Schema(type="string", description="enterprise ID")))),
        @ApiResponse(responseCode = "401",
                     description = "Authentication failed", 
                     content = @Content) 
    })
    @GetMapping("/api/1.0/enterprises")
    @GlobalReadAuthorize
    public @ResponseBody HttpEntity<List<String>> enterprises(HttpServletRequest request) 
        throws FlxException
    {
        // The page selection is read from the request query and turned into a Spring Pageable for
        // the lookup.
        final QueryPage qpage = RequestParams.queryPageOf(request);
        Page<String> enterprises = dbService.findEnterpriseIds(qpage.toPageable());
        // methodOn returns a proxy that records the enterprises(request) call, so linkTo can build
        // this endpoint's URL as the self link without running the handler again; the total
        // element and page counts come from the same Page result.
        PaginationHeaders hdrs = new PaginationHeaders(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(RestApiEnterprises.class).enterprises(request)).withSelfRel(), qpage, 
                enterprises.getTotalElements(), enterprises.getTotalPages());
        // The body holds only the current page's IDs, while paging information travels in the
        // headers.
        return new HttpEntity<List<String>>(enterprises.getContent(), hdrs.getHttpHeaders());
    }
}
