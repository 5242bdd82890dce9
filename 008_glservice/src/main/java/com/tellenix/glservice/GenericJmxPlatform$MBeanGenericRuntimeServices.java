package com.tellenix.glservice;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.sessions.Session;

public class GenericJmxPlatform$MBeanGenericRuntimeServices extends SessionRuntimeServices implements GenericJmxPlatform$MBeanGenericRuntimeServicesMBean {

    public GenericJmxPlatform$MBeanGenericRuntimeServices(Session sessionParam) {
        super((AbstractSession)sessionParam);
    }


}
