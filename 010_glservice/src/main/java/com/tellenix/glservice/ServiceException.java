/*
 * Unchecked exception with either a message or a wrapped cause, so callers need not declare it.
 */
package com.tellenix.glservice;

public class ServiceException extends RuntimeException
{
    private static final long serialVersionUID = -2906183740614023396L;
    
    public ServiceException(String string) {
        super(string);
    }

    /**
     * The detail message becomes the cause's toString, or null when the cause is null.
     */
    public ServiceException(Throwable t) {
        super(t);
    }
}
