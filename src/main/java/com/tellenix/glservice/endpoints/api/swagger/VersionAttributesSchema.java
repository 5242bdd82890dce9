/*
 * Wraps the two version schemas; each getter is tagged with LlsVisibleSchema or ClsVisibleSchema
 * to tell the LLS and GLS variants apart.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "VersionAttributes")
public interface VersionAttributesSchema {

    @LlsVisibleSchema
    @Schema(description = "version attributes", name = "LLS")
    LlsVersion getLlsVersion();

    @ClsVisibleSchema
    @Schema(description = "version attributes", name = "GLS")
    ClsVersion getClsVersion();
}
