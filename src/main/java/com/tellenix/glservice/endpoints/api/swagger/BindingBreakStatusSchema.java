/*
 * Describes, for the generated OpenAPI documentation, the read-only shape of a binding status
 * reply: the break type, the policy applied when a break is found, and an optional grace period
 * expiry.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.lm.SharedConstants.BindingBreakType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "BindingBreakStatus",
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "View the current binding status of the license server")
public interface BindingBreakStatusSchema {

    @Schema(description = "Binding status", example = "soft break")
    BindingBreakType getBindingStatus();

    @Schema(description = "Indicating the action taken when a binding break is detected", example = "120 seconds")
    BindingPolicy getBindingPolicy();

    /**
     * Typed as a string but documented in date-time format, and nullable, so clients must accept a
     * missing value.
     */
    @Schema(description = "Duration of grace period", format = "date-time", nullable = true)
    String getGracePeriodExpiry();

}
