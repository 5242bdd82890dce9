/*
 * Two-step contract: describe a method's arguments as RuntimeFlags, then convert those arguments
 * using the flags.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.lm.FlxException;

import java.lang.reflect.Method;

public interface ParameterMarshaller {

    RuntimeFlags[] describeParameters(Method method, Object[] args);

    Object[] convertArguments(Object[] args, RuntimeFlags[] flags) throws FlxException;

}
