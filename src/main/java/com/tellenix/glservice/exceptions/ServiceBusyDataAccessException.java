/*
 * Spring DataAccessException that skips recording a stack trace. It can describe its cause as text
 * through ExceptionUtil, or as an empty string when there is no cause.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.ExceptionUtil;

import org.springframework.dao.DataAccessException;

public class ServiceBusyDataAccessException extends DataAccessException {

	public ServiceBusyDataAccessException(String msg) {
		super(msg);
	}

	public ServiceBusyDataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}

    // Override to have no stack trace
	@Override
    public synchronized Throwable fillInStackTrace() {
		// Returning this without calling super leaves the stack trace empty and makes construction
		// cheaper.
		return this;
	}

	public String getCauseDescription() {
		Throwable cause = super.getCause();
		if (cause != null) {
			return ExceptionUtil.toString(cause);
		}
		else {
			return "";
		}
		
	}

}
