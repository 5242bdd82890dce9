/*
 * Provides the persistence mapping configuration and two ObjectMappers built by the same factory
 * from it and the application context. One is marked primary and is injected by default; the other
 * is reached through the "converterMapper" qualifier.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.jconfig.PersistenceConfiguration;
import com.tellenix.glservice.rest.EntityMappingConfiguration;
import com.tellenix.glservice.rest.RestObjectMapperFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ObjectMapperConfiguration {

  @Bean(name = "persistenceConfiguration")
  public PersistenceConfiguration persistenceConfiguration() {
    // This EntityMappingConfiguration is the PersistenceConfiguration that Spring passes into both
    // mapper beans below.
    return new EntityMappingConfiguration();
  }


  @Bean(name = "objectMapper")
  @Primary
  public ObjectMapper objectMapper(ApplicationContext context,
      PersistenceConfiguration pConfig) {
    return RestObjectMapperFactory.createMapper(pConfig, context);
  }


  /**
   * Uses the same factory inputs as the primary mapper; RestCommonConfiguration picks this one by
   * its qualifier.
   */
  @Bean(name = "converterObjectMapper")
  @Qualifier("converterMapper")
  public ObjectMapper secondaryObjectMapper(ApplicationContext context,
      PersistenceConfiguration pConfig) {
    return RestObjectMapperFactory.createMapper(pConfig, context);
  }
}
