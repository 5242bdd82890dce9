/*
 * Empty sub-interface of ConfigurationProperties that adds no members.
 */
package com.tellenix.glservice.cors;

import com.tellenix.glservice.interfaces.configuration.ConfigurationProperties;

public abstract interface CorsConfigurationProperties extends ConfigurationProperties {}
