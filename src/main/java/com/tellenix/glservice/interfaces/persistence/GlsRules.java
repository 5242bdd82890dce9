/*
 * Holds a server instance's rule script both as source bytes and as compiled bytes, together with
 * a modification time and a model name. JSON carries the two scripts and the modification time,
 * while the id, instance and model name are left out.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Server instance rules script
 *
 */
@Schema(name = "Rules", description = "Server instance rules script")

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsRules {

    Long getId();

    GlsServerInstance getInstance();

    @JsonProperty
    byte[] getRuleScript();

    @JsonProperty
    byte[] getCompiledScript();

    void setRuleScript(byte[] vendorDaemonConfData);

    void setCompiledScript(byte[] compiledScript);

    @JsonProperty
    Date getModTime();

    String getModelName();

    void setModelName(String modelName);

}
