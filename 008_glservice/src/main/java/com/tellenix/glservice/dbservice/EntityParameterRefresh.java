package com.tellenix.glservice.dbservice;

import com.tellenix.lm.FlxException;

import java.lang.reflect.Method;

public interface EntityParameterRefresh {

    ParameterKind[] getParameterRefs(Method _method, Object[] _parameters);

    Object[] refreshParameters(Object[] _parameters, ParameterKind[] _refs) throws FlxException;

}
