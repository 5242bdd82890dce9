package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

// Action to run on an exception
@FunctionalInterface
public interface ActionOnFlxException {
    abstract void handle(FlxException ex);
}
