package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * RESTful API for the features of a server instance.
 */
@RestController("restapi-features")
@Tag(name="features")
public class RestApiFeatures extends ApiBase {

    /**
     * Returns one feature of the instance by its database id.
     */
    @Operation(summary = "Get a feature", security = {@SecurityRequirement(name = "jwtToken")})
    @GetMapping("/api/1.0/instances/{instanceid}/features/{id}")
    @ReadAuthorize
    public GlsFeature feature(HttpServletRequest request, HttpServletResponse response,
            @Parameter(hidden = true) GlsServerInstance instance,
            @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
            @Parameter(description = "Feature database id", required = true, in = ParameterIn.PATH) @PathVariable("id") Long id)
        throws FlxException
    {
        GlsFeature feature = dbService.findFeatureById(instance, id);
        if (feature == null) {
            throw new ResourceNotFoundException("glsErr.featureNotFound", id);
        }
        return feature;
    }
}
