/*
 * Gives callbacks empty begin and terminate hooks, so subclasses only need to implement process.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.asc.ICallback;

abstract class BaseCallback implements ICallback
{

    @Override
    public void begin()
    {
    }

    @Override
    public void terminate()
    {
    }

}
