/*
 * Before a transactional call proceeds, this fetches the incremented anchor from the anchor
 * service. If a Spring transaction is active, it switches logging into deferred mode and registers
 * a DeferredAnchorSynchronization, which applies the anchor and ends deferred mode when the
 * transaction completes. Outside an active transaction nothing is registered and the fetched
 * anchor is dropped.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.ActionOnFlxException;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.lm.FlxException;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Helper class to register a synchronization object that will defer work to the end 
 * of the transaction.   This is implemented by buffering logs written during the call and updating the
 * anchor after the transaction is complete.
 *
 */
public class DeferredActionRegistrar
{
	/**
	 * @param anchorService Anchor service to be attached to the transaction
	 * @param errorAction errorAction to take if the write to update anchor fails
	 * @throws FlxException if the anchor data cannot be obtained or the synchronization cannot be registered
	 */
	static void registerDeferred(LicenseAnchorService anchorService, ActionOnFlxException errorAction) throws FlxException
	{
		GlsAnchorData incrementedAnchor = null;
		
		try {
			// A null service leaves the anchor null, which the synchronization treats as nothing
			// to apply.
			if(anchorService != null) {
				incrementedAnchor = anchorService.getIncrementedAnchor();
			}
			// Deferred mode is entered only when a synchronization is registered, because that
			// synchronization's afterCompletion is what leaves it again.
			if (TransactionSynchronizationManager.isActualTransactionActive()) {
				DeferredLogAppender.enterDeferredMode();
				TransactionSynchronizationManager.registerSynchronization(new DeferredAnchorSynchronization(incrementedAnchor, anchorService, errorAction)); 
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
