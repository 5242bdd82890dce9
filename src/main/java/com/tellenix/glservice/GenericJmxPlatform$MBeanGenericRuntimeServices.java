/*
 * Exposes an EclipseLink session's runtime services as a JMX MBean under this class's own name,
 * inheriting all of its behavior from MBeanRuntimeServices.
 */
package com.tellenix.glservice;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.services.mbean.MBeanRuntimeServices;
import org.eclipse.persistence.sessions.Session;

public class GenericJmxPlatform$MBeanGenericRuntimeServices extends MBeanRuntimeServices implements GenericJmxPlatform$MBeanGenericRuntimeServicesMBean {

    public GenericJmxPlatform$MBeanGenericRuntimeServices(Session sessionParam) {
        // The cast accepts only AbstractSession instances; passing any other Session fails with
        // ClassCastException.
        super((AbstractSession)sessionParam);
    }


}
