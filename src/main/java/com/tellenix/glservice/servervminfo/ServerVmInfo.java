/*
 * Supplies a VM information Dictionary and a SharedConstants machine type.
 */
package com.tellenix.glservice.servervminfo;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

public interface ServerVmInfo {
    Dictionary vmInfo();
    SharedConstants.MachineType getMachineType();
}
