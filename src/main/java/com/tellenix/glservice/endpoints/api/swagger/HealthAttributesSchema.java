/*
 * Wraps the two health schemas; each getter carries a runtime marker annotation, LlsVisibleSchema
 * or ClsVisibleSchema, that tells the two variants apart.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "HealthAttributes")
public interface HealthAttributesSchema {

    @LlsVisibleSchema
    @Schema(description = "health attributes", name = "LLS")
    LlsHealth getLlsHealth();

    @ClsVisibleSchema
    @Schema(description = "health attributes", name = "GLS")
    ClsHealth getClsHealth();
}
