/*
 * Checked exception with constructors for a name, format arguments and an optional cause, plus a
 * class-wide int array exposed through static setState and getState.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

public class StateHolderException extends FlxException {

    private static final long serialVersionUID = -1476587723186570456L;

    /**
     * Shared by every instance and caller; getState returns this reference directly, so element
     * writes made by one caller are visible to the others.
     */
    private static int[] state;
    
    public StateHolderException(String name) {
        super(name);   
    }
    
    public StateHolderException(String name, Object... args) {
        super(name, args);        
    }
    
    public StateHolderException(Throwable e, String name) {
        super(e, name);
    }
    
    public StateHolderException(Throwable e, String name, Object... args) {
        super(e, name, args);
    }

    public static void setState(int[] state) {
        StateHolderException.state = state;
    }

    public static int[] getState() {
        return state;
    }

    static {
        // Runs once at class load, when the field is still null, so the array starts as four zeros
        // and stays non-null unless setState(null) is called.
        if (getState() == null) {
            setState(new int[4]);
        }
    }
}
