package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.dbservice.PersistedConfiguration;

import org.springframework.context.annotation.Profile;

/**
 *  A dummy object for the datacenter profile.
 *  Statically defined, no behavior.
 */

@Profile("datacenter")
public class DatacenterPersistedConfiguration implements PersistedConfiguration {

}
