/*
 * Documents the acknowledgment that follows an offline sync; its only field is a status list,
 * drawn in the OpenAPI document with the StatusSchema shape.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import com.tellenix.lm.binary.StatusList;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Offline Sync acknowledgment response")
public interface OfflineSyncAckSchema {

    @Schema(description = "Response Status", implementation = StatusSchema.class)
    StatusList getResponseStatus();

}
