/*
 * Pairs two calls on a reflected method's arguments: getParameterRefs yields RuntimeFlags, and
 * refreshParameters takes such flags and returns new arguments.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.lm.FlxException;

import java.lang.reflect.Method;

public interface EntityParameterRefresh {

    RuntimeFlags[] getParameterRefs(Method _method, Object[] _parameters);

    Object[] refreshParameters(Object[] _parameters, RuntimeFlags[] _refs) throws FlxException;

}
