/*
 * Checked exception that adds no behaviour of its own; each constructor passes its name, optional
 * format arguments or cause straight to FlxException.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

public class FlxMessageException extends FlxException {

    public FlxMessageException(String name) {
        super(name);   
    }
    
    public FlxMessageException(String name, Object... args) {
        super(name, args);        
    }
    
    public FlxMessageException(Throwable e, String name) {
        super(e, name);
    }
}
