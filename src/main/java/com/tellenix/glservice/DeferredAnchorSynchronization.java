/*
 * Runs after the transaction finishes. On commit it ends deferred logging with true, then applies
 * the stored anchor through the anchor service and passes any failure to the error action. On any
 * other status it ends deferred logging with false and skips the anchor.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.ActionOnFlxException;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.lm.FlxException;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Synchronization object to update the anchor on transaction commit
 * Implements the TransactionSynchronization.afterCompletion() method to call the anchor service to update the hidden anchor
 * The DeferredLogAppender leaves deferred mode, told whether the transaction committed
 *
 */
class DeferredAnchorSynchronization  implements TransactionSynchronization 
{
	final GlsAnchorData anchorData;
	final LicenseAnchorService anchorService;
	final ActionOnFlxException errorAction;
	
	/**
	 * @param data anchor data to apply after commit, may be null
	 * @param anchorService anchor service that applies the anchor data
	 * @param e action to take if the anchor update fails
	 */
	DeferredAnchorSynchronization(GlsAnchorData data, LicenseAnchorService anchorService, ActionOnFlxException e) 
	{
		anchorData = data;
		this.anchorService = anchorService;
		errorAction = e;
	}

	@Override
	public void afterCompletion(int status) 
	{
		try {
			if(STATUS_COMMITTED == status) {
				// Deferred mode is left before the anchor write, so logging is restored even if
				// the write fails.
				DeferredLogAppender.leaveDeferredMode(true);
				// Null anchor data, as when the registrar had no anchor service, means there is
				// nothing to apply.
				if(anchorData != null) {
					try {
					anchorService.incrementHiddenAnchor(anchorData);
					}
					catch(FlxException f) {
						errorAction.handle(f);
					}
				}
			}
			else {
				DeferredLogAppender.leaveDeferredMode(false);
			}
		}
		catch(FlxException e) {
			throw unwrap(e);
		}
	}

	/**
	 * @param e input exception
	 * @return the input exception
	 */
	private static FlxException unwrap(FlxException e) 
	{
		return e;
	}
}
