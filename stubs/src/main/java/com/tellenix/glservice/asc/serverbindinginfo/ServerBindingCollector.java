/*
 * STAND-IN. The binding collector of the publisher's trusted-storage protection library (the
 * machine details the server is bound to) can't be had here. This stand-in collects no binding
 * and reports that it did not succeed, so the server's binding counts as broken.
 */
package com.tellenix.glservice.asc.serverbindinginfo;

import com.tellenix.glservice.types.PdBindingType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerBindingCollector {

    /**
     * @param bindingTypes the numbers of the binding kinds asked for
     * @return the bindings collected: none
     */
    public Map<PdBindingType, List<byte[]>> getBindings(int[] bindingTypes) {
        return new HashMap<>();
    }

    /**
     * @return false: this stand-in collects nothing
     */
    public boolean succeeded() {
        return false;
    }
}
