/*
 * Documents one status entry: code and message are not marked nullable, while details, name and
 * version may be null.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Status")
public interface StatusSchema {

    String getCode();

    String getMessage();

    @Schema(nullable = true)
    String getDetails();

    @Schema(nullable = true)
    String getName();

    @Schema(nullable = true)
    String getVersion();
}
