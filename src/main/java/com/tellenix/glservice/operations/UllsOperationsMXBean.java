package com.tellenix.glservice.operations;

import com.tellenix.lm.SharedConstants;

import java.util.List;

import javax.management.MBeanException;
import javax.management.MXBean;

/**
 * The operations a running server offers the command line over JMX.
 */
@MXBean
public interface UllsOperationsMXBean {

    void doShutdown();

    void activateServerHostId(String hostidValue, SharedConstants.HostIdType hostidType) throws MBeanException;

    void status(int httpPort, int httpsPort) throws MBeanException;

    void activateRightsIds(List<MXRightsId> rights) throws MBeanException;

    byte[] offlineActivateRightsIds(List<MXRightsId> rights) throws MBeanException;

    void setLogThreshold(String levelName) throws MBeanException;

    void setServerAlias(String alias) throws MBeanException;

    byte[] offlineCapabilityRequest() throws MBeanException;

    void offlineCapabilityResponse(byte[] data) throws MBeanException;

    String performanceData() throws MBeanException;
}
