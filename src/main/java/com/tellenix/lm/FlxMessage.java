/*
 * Holds a resource key with format arguments but throws nothing; getMessage formats them through
 * Resources on each call, the same lookup the keyed exceptions use.
 */
package com.tellenix.lm;

import com.tellenix.lm.resources.Resources;

public class FlxMessage {

    private String key;
    private Object[] arguments;

    public FlxMessage(String key, Object... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the arguments
     */
    public Object[] getArguments() {
        return arguments;
    }

    public String getMessage() {
        return Resources.format(key, arguments);
    }
}
