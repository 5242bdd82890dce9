/*
 * Configures Spring MVC for the REST endpoints. It sets up async requests on their own thread pool
 * with a ten-minute timeout, fixed-path redirects, an ordered list of message converters, content
 * negotiation by header only, a server-instance argument resolver and a request auth interceptor.
 * The interceptor is also handed to the ServerConfiguration when one exists. It exposes JSON, JWT,
 * error and role-mapper beans, and which role mapper exists depends on the "lls" profile. Paths
 * and the thread prefix come from a string table decoded in the static initialiser. Importing
 * ObjectMapperConfiguration ensures both injected mappers exist.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.tellenix.glservice.endpoints.api.jwt.LocallyDeployedRoleMapper;
import com.tellenix.glservice.endpoints.api.jwt.TokenIssuer;
import com.tellenix.glservice.endpoints.api.jwt.JwtRequestAuthenticator;
import com.tellenix.glservice.endpoints.api.jwt.WhitelistRoleMapper;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.security.RoleMapper;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableAsync
@EnableWebMvc
@Import(ObjectMapperConfiguration.class)
public class RestCommonConfiguration implements WebMvcConfigurer {
  /**
   * Injection is optional: with no ServerConfiguration bean the field stays null and
   * tenantInterceptor does not register with it.
   */
  @Autowired(required = false)
  void setSingleServerInstance(ServerConfiguration serverConfiguration)
  {
	  this.serverConfiguration  = serverConfiguration;
  }
  
  private ServerConfiguration serverConfiguration = null;
  
  @Override
  public void configureAsyncSupport(final AsyncSupportConfigurer configurer) {
    // Inside a @Configuration class, calling the @Bean method returns the same managed executor
    // instead of building a new one.
    configurer.setTaskExecutor(mvcAsyncTaskExecutor());
    // 10 × 60 × 1000 = 600000 ms, i.e. ten minutes.
    configurer.setDefaultTimeout(10L * 60 * 1000L);
  }


  /** Adds a redirect; one whose path is absent (hidden) is left out. */
  private static void addRedirect(final ViewControllerRegistry registry, final String path, final String target) {
    // If either end is null, the redirect is not registered.
    if (path != null && target != null) {
      registry.addRedirectViewController(path, target);
    }
  }

  @Override
  public void addViewControllers(final ViewControllerRegistry registry) {
    // Several source paths below share the table[2] target.
    addRedirect(registry, stringTable[8], stringTable[3]);
    addRedirect(registry, stringTable[1], stringTable[12]);
    addRedirect(registry, stringTable[5], stringTable[2]);
    addRedirect(registry, stringTable[11], stringTable[2]);
    addRedirect(registry, stringTable[0], stringTable[2]);
    addRedirect(registry, stringTable[9], stringTable[7]);
    addRedirect(registry, stringTable[4], stringTable[2]);
    addRedirect(registry, stringTable[6], stringTable[2]);
    if (SortedSchemasCustomiser.getInstances() != null)
    {
    	OperatingSystemMetricsBinder.setStringTable(new String[3]);
    }
  }

	 @Override
  public void configureMessageConverters(
      final List<HttpMessageConverter<?>> converters) {
    // Turning off write-accept-charset keeps the converter from listing every available charset in
    // an Accept-Charset response header.
    StringHttpMessageConverter converter = new StringHttpMessageConverter();
    converter.setWriteAcceptCharset(false);
    ((List) converters).add(converter);
    ((List) converters).add(jsonConverter());
    converters.add(new MessageRecordConverter());
    converters.add(new ByteArrayHttpMessageConverter());
  }


  @Override
  public void configureContentNegotiation(
      final ContentNegotiationConfigurer configurer) {
  // Only the Accept header decides the response type; path extensions and query parameters are
  // ignored.
  configurer.strategies(Collections
        .singletonList(new HeaderContentNegotiationStrategy()));
  }


  @Override
  public void addArgumentResolvers(
      final List<HandlerMethodArgumentResolver> argumentResolvers) {
    argumentResolvers.add(serverInstanceResolver());

  }


  @Override
  public void addInterceptors(InterceptorRegistry registry) {
	  // No path patterns are given, so the interceptor applies to every handler. Calling the @Bean
	  // method yields the same instance that was handed to the ServerConfiguration.
	  registry.addInterceptor(tenantInterceptor());
  }

  @Bean
  public ThreadPoolTaskExecutor mvcAsyncTaskExecutor() {
      ThreadPoolTaskExecutor asyncTaskExecutor = new ThreadPoolTaskExecutor();
      asyncTaskExecutor.setThreadNamePrefix(stringTable[10]);
      // Core and maximum pool sizes of 2 and 100 apply to threads serving async MVC requests.
      asyncTaskExecutor.setCorePoolSize(2);
      asyncTaskExecutor.setMaxPoolSize(100);
      return asyncTaskExecutor;
  }

  @Bean(name = "messageConverter")
  @Primary
  public MappingJackson2HttpMessageConverter jsonConverter() {
    MappingJackson2HttpMessageConverter jsonConverter =
        new MappingJackson2HttpMessageConverter();
    // The primary mapper is the converter's default ObjectMapper.
    jsonConverter.setObjectMapper(objectMapper);
    jsonConverter.setSupportedMediaTypes(Collections
        .singletonList(MediaType.APPLICATION_JSON));
    // Every class is assignable to Object, so this registration matches any type. For
    // application/json the converter then picks the secondary mapper.
    jsonConverter.registerObjectMappersForType(Object.class,
        map -> map.put(MediaType.APPLICATION_JSON, secondaryObjectMapper));
    return jsonConverter;
  }


  @Bean(name = "serverInstanceResolver")
  public HandlerMethodArgumentResolver serverInstanceResolver() {
    return new ServerInstanceArgumentResolver();
  }
  
  @Bean(name = "tenantInterceptor")
  @DependsOn("dbservice")
  public RequestAuthInterceptor tenantInterceptor() {
	  // The same interceptor instance is both returned to Spring and stored in the
	  // ServerConfiguration. @DependsOn makes Spring create the "dbservice" bean first.
	  RequestAuthInterceptor interceptor = new RequestAuthInterceptor();
	  if(serverConfiguration != null)
		  serverConfiguration.setTenantInterceptor(interceptor);
	  return interceptor;
  }
  
  @Bean(name = "serializationConfig")
  public SerializationConfig serializationConfig() {
    // Exposes the primary mapper's serialization configuration as a bean of its own.
    return objectMapper.getSerializationConfig();
  }

  @Bean (name = "jsonWebTokenProcessor")
  public TokenIssuer jsonWebTokenProcessor() {
	  return new JwtRequestAuthenticator();
  }
  
  /**
   * The "lls" and "!lls" profiles exclude each other, so exactly one RoleMapper bean exists and
   * injection by type stays unambiguous.
   */
  @Profile("lls")
  @Bean("roleMapperLLS")
  public RoleMapper llsRoleMapper() { 
	  return new LocallyDeployedRoleMapper();
  }

  @Profile("!lls")
  @Bean("roleMapperCLS")
  public RoleMapper clsRoleMapper() { 
	  return new WhitelistRoleMapper();
  }
  
  @Bean("errorAttributes")
  public ErrorAttributes errorAttributes() {
    return new DefaultErrorAttributes();
  }

  // Decodes length-prefixed obfuscated string constants into the table, starting at index.
  private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int index) {
	  // Uses the same length-prefixed chunk format as OpenApiConfiguration, but with its own mask;
	  // each char is XORed with key ^ mask[i % 7].
	  final int[] mask = {8, 113, 54, 14, 33, 90, 19};
	  int length = encoded.length();
	  int chunkLength = firstLength;
	  int position = -1;
	  if (encoded.isEmpty()) return index;
	  while (true) {
		  position++;
		  char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
		  for (int i = 0; i < chars.length; i++) {
			  chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
		  }
		  table[index++] = new String(chars).intern();
		  position += chunkLength;
		  if (position >= length) {
			  return index;
		  }
		  chunkLength = encoded.charAt(position);
	  }
  }

  /** The secondary object mapper. */
  @Autowired
  @Qualifier("converterMapper")
  private ObjectMapper secondaryObjectMapper;
  @Autowired
  private ObjectMapper objectMapper;

  private static final String[] stringTable;

  static {
	  // The table has 13 slots, filled by two calls; the second starts at the count the first
	  // returns.
	  String[] table = new String[13];
	  int count = decodeStrings("", 23, 83, table, 0);
	  decodeStrings("", 22, 46, table, count);
	  stringTable = table;
  }

  private static final Logger logger = LoggerFactory.getLogger(RestCommonConfiguration.class);

}
