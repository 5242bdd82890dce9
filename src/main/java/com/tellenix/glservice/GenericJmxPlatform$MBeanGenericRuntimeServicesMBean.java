/*
 * Its name is the class name plus MBean, which lets JMX treat the matching class as a standard
 * MBean.
 */
package com.tellenix.glservice;

import org.eclipse.persistence.services.mbean.MBeanRuntimeServicesMBean;

public interface GenericJmxPlatform$MBeanGenericRuntimeServicesMBean extends MBeanRuntimeServicesMBean {

}
