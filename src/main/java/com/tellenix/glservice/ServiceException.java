/*
 * A checked exception that adds nothing to what Exception provides.
 */
package com.tellenix.glservice;

public class ServiceException extends Exception {
    
    
}
