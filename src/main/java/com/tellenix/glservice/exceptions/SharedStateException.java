/*
 * Checked exception that also carries one class-wide int array, replaced through setState and read
 * through getState.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

public class SharedStateException extends FlxException {

    private static final long serialVersionUID = -2542137962859530150L;

    /**
     * Static, so every instance and caller shares one array; getState returns the stored reference
     * itself, so writes through it are seen by all users.
     */
    private static int[] state;
    
    public SharedStateException(String name) {
        super(name);   
    }
    
    public SharedStateException(String name, Object... args) {
        super(name, args);
    }

    public static void setState(int[] state) {
        SharedStateException.state = state;
    }

    public static int[] getState() {
        return state;
    }

    static {
        if (getState() != null) {
            setState(new int[1]);
        }
    }
}
