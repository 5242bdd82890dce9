package com.tellenix.glservice.asc.servervminfo;

import com.tellenix.glservice.servervminfo.ServerVmInfo;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

/**
 * Virtual-machine information of the locally-deployed server. No virtual machine is detected
 * here, so the machine type is UNKNOWN and the dictionary is empty.
 */
public class LocallyDeployedServerVmInfoImpl implements ServerVmInfo
{
    private final Dictionary dictionary = new Dictionary();

    public Dictionary vmInfo()
    {
        return dictionary;
    }

    public SharedConstants.MachineType getMachineType()
    {
        return SharedConstants.MachineType.UNKNOWN;
    }
}
