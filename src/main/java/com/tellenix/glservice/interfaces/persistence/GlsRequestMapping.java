/*
 * Links a host ID within a server instance to its latest client and can be saved through
 * SaveDispatcher. JSON carries the host ID object, its string form and the latest client, while
 * the instance is left out.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * RequestMapping Entity entry representing the relationship between a HostId and Client Id.
 * 
 *
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)

public interface GlsRequestMapping extends SaveDispatcher, Serializable {


    public GlsServerInstance getInstance();

    @JsonProperty
    public GlsHostid getHostid();

    @JsonProperty
    public String getHostidString();
    
    @JsonProperty
    public GlsClient getLatestClient();

    public void setLatestClient(GlsClient latestClient);

}
