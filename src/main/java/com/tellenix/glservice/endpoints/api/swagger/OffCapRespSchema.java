/*
 * Documents the offline capability reply: a status list, drawn in the document with the
 * StatusSchema shape, and whether the client must follow up with a confirmation request.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import com.tellenix.lm.binary.StatusList;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Offline Capability Response")
public interface OffCapRespSchema {

    @Schema(description = "Response Status", implementation = StatusSchema.class)
    StatusList getResponseStatus();

    @Schema(description = "Confirmation Request Needed")
    boolean isConfirmationRequestNeeded();

}
