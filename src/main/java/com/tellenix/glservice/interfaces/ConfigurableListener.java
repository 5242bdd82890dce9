/*
 * Listener that can be switched on or off with setEnabled and that exposes a list of names and a
 * map of options.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.exceptions.SharedStateException;

import java.util.List;
import java.util.Map;

public interface ConfigurableListener extends Listener {

    public List<String> getNames();

    public void setEnabled(boolean enabled);

    /**
     * Reading options can fail with the checked SharedStateException, which callers must handle.
     */
    public Map<String, Object> getOptions() throws SharedStateException;
}
