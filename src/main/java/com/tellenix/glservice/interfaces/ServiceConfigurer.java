/*
 * Contract for supplying the JSON builders for denied requests, clients and features and the
 * persistence service through setters, and for building a ClientJson for one client on a server
 * under a given host id.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ClientJson;
import com.tellenix.glservice.JsonClientBuilder;
import com.tellenix.glservice.JsonDeniedRequestBuilder;
import com.tellenix.glservice.JsonFeatureBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

public interface ServiceConfigurer {

  void setJsonDeniedRequestBuilderBean(JsonDeniedRequestBuilder builder);

  void setJsonClientBuilderBean(JsonClientBuilder builder);

  void setJsonFeatureBuilderBean(JsonFeatureBuilder builder);

  void setDbService(ServerPersistenceService dbService);

  /**
   * Declared to throw FlxException.
   */
  ClientJson buildClientJson(GlsServerInstance server,
                                    HostId hostId, GlsClient client)
      throws FlxException;
}
