/*
 * Unchecked exception that forwards a message, or a key with parameters, to FlxRuntimeException;
 * it also keeps one static int array, shared class-wide, read and written through getCache and
 * setCache.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.lm.FlxRuntimeException;

public class ApiRuntimeException extends FlxRuntimeException {
	
	private static final long serialVersionUID = 1457356949875900074L;
	static 
	{
		if(getCache() != null)setCache(new int[2]);
	}
	private static int[] cache;
	 
    public ApiRuntimeException(String msg)
    {
        super(msg);
     
    }
  	public static void setCache(int[] thecache) {  cache = thecache; }
	public static int[] getCache() { return cache; }

    public ApiRuntimeException(String key, Object... params)
    {
        super(key, params);
        
    }

}
