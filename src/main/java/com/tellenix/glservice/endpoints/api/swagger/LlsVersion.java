/*
 * Documents the LLS version reply for OpenAPI: the build identity fields of ClsVersion plus disk
 * space, server instance id and last back-office connection time. It mirrors LlsHealth without the
 * security flags or the database check, and is exposed through VersionAttributesSchema.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(
        name = "LlsVersion")
interface LlsVersion {

    @Schema(description = "branch")
    String getBranch();

    @Schema(description = "buildDate")
    Date getBuildDate();

    @Schema(description = "buildVersion")
    String getBuildVersion();

    @Schema(description = "diskspace", allowableValues = { "ok", "LOW" })
    String getDiskSpace();

    @Schema(description = "fneBuildVersion")
    String getFneBuildVersion();

    @Schema(description = "gitHash")
    String getGitHash();

    @Schema(description = "patch")
    String getPatch();

    @Schema(description = "serverInstanceID")
    String getServerInstanceID();

    @Schema(description = "lastBackOfficeConnection")
    Date getLastBackOfficeConnection();


    @Schema(description = "version")
    String getVersion();


}
