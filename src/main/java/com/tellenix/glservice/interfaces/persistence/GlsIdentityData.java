/*
 * Describes a server instance's stored identity: name, publisher, identity bytes, checkout script
 * and modification time, plus an access key and a response key pair. Getter auto-detection is
 * switched off, so Jackson writes only the five getters marked @JsonProperty, and the id and
 * instance stay out of JSON.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import org.eclipse.persistence.annotations.Cache;

/**
 * Server instance identity data and checkout script
 *
 */
@Schema(name = "IdentityData", description = "Server instance identity data and checkout script")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
isGetterVisibility = JsonAutoDetect.Visibility.NONE)

@Cache
public interface GlsIdentityData {

    Long getId();

    GlsServerInstance getInstance();
    
    @JsonProperty
    String getIdentityName();

    @JsonProperty
    byte[] getIdentity();

    @JsonProperty
    String getPublisherName();

    @JsonProperty
    String getCheckoutScript();

    @JsonProperty
    Date getLastModified();

    byte[] getAccessKey();

    void setAccessKey(byte[] accessKey);
    
    byte[] getResponsePublicKey();
    
    void setResponsePublicKey(byte[] key);
    
    byte[] getResponsePrivateKey();
    
    void setResponsePrivateKey(byte[] key);

    void setLastModified(Date lastModified);

}
