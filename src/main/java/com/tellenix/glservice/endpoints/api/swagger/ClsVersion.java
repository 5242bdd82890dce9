/*
 * Documents the GLS version reply for OpenAPI: the same build identity fields as ClsHealth,
 * without the feature flags or database check; it is exposed through VersionAttributesSchema.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(
        name = "ClsVersion")
interface ClsVersion {

    @Schema(description = "branch")
    String getBranch();

    @Schema(description = "buildDate")
    Date getBuildDate();

    @Schema(description = "buildVersion")
    String getBuildVersion();

    @Schema(description = "fneBuildVersion")
    String getFneBuildVersion();

    @Schema(description = "gitHash")
    String getGitHash();

    @Schema(description = "patch")
    String getPatch();

    @Schema(description = "version")
    String getVersion();

}
