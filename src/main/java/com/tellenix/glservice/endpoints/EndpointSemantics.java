/*
 * Runtime-visible annotation for methods or types describing how an endpoint behaves. By default
 * it uses JSON both ways, requires authentication, a license and a database, and is logged and
 * cacheable; deprecated, idempotent, asynchronous, hidden and admin-only are off unless set.
 */
package com.tellenix.glservice.endpoints;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets these values be read by reflection while the application runs.
 */
@Target({java.lang.annotation.ElementType.METHOD, java.lang.annotation.ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public abstract @interface EndpointSemantics
{
  public abstract MimeTypes requestMimeType() default MimeTypes.MIME_JSON;
  
  public abstract MimeTypes responseMimeType() default MimeTypes.MIME_JSON;
  
  public abstract boolean requiresAuth() default true;
  
  public abstract boolean logged() default true;
  
  public abstract boolean cacheable() default true;
  
  public abstract boolean deprecated() default false;
  
  // Defaults to false, so an endpoint is not idempotent unless it says so.
  public abstract boolean idempotent() default false;
  
  public abstract boolean asyncResponse() default false;
  
  public abstract boolean hidden() default false;
  
  public abstract boolean adminOnly() default false;
  
  public abstract boolean requiresLicense() default true;
  
  public abstract boolean requiresDatabase() default true;
}
