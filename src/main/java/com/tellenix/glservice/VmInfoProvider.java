/*
 * Exposes VM information as a Dictionary, plus the machine type.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

public interface VmInfoProvider {

    Dictionary vmInfo();
    SharedConstants.MachineType getMachineType();

}
