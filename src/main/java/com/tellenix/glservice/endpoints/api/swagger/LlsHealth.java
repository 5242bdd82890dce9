/*
 * Documents the LLS health reply for OpenAPI: the same build, feature flag and database fields as
 * ClsHealth, plus a disk space state, a server instance id and the time of the last back-office
 * connection. It reaches the document through HealthAttributesSchema, by way of the getter marked
 * LlsVisibleSchema.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(
        name = "LlsHealth",
        description = "health attributes")
interface LlsHealth {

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

    /**
     * The two allowed values differ in case (ok versus LOW), so clients must compare them exactly
     * as written.
     */
    @Schema(description = "diskspace", allowableValues = { "ok", "LOW" })
    String getDiskSpace();

    @Schema(description = "security", allowableValues = { "disabled", "enabled" })
    String getSecurity();

    @Schema(description = "licensingSecurityJSON", allowableValues = { "disabled", "enabled" })
    String getLicensingSecurityJSON();

    @Schema(description = "httpAuth", allowableValues = { "disabled", "enabled" })
    String getHttpAuth();

    @Schema(description = "database")
    DatabaseStatus getDatabase();

    @Schema(description = "serverInstanceID")
    String getServerInstanceID();

    @Schema(description = "lastBackOfficeConnection")
    Date getLastBackOfficeConnection();

    /**
     * Named apart from ClsDatabaseStatus because ClsHealth nests a type with the same simple name.
     */
    @Schema(name = "LlsDatabaseStatus")
    interface DatabaseStatus {
        @Schema(description = "connectionCheck", allowableValues = { "success", "timeout" })
        String getConnectionCheck();
    }
}
