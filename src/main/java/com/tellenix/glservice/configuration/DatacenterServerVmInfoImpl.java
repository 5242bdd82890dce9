package com.tellenix.glservice.configuration;

import com.tellenix.glservice.servervminfo.ServerVmInfo;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import org.springframework.context.annotation.Profile;

@Profile({"datacenter"})
public class DatacenterServerVmInfoImpl implements ServerVmInfo
{
    private Dictionary dictionary = new Dictionary();

    /**
     * @return virtual machine info dictionary (valid in concert with
     *         getMachineType() == VIRTUAL)
     */
    public Dictionary vmInfo()
    {

        return dictionary;
    }

    /**
     * @return VIRTUAL, always.
     */
    public SharedConstants.MachineType getMachineType()
    {
        return SharedConstants.MachineType.VIRTUAL;
    }
}
