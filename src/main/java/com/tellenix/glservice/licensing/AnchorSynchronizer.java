package com.tellenix.glservice.licensing;

import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.exceptions.ActionOnFlxException;
import com.tellenix.glservice.logging.LoggingControl;
import com.tellenix.lm.FlxException;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Registers the {@link AnchorCompletionCallback} that increments the hidden anchor after the current transaction has completed.
 */
public class AnchorSynchronizer
{
	/**
	 * Increments the database anchor of the given delta and, if a transaction is active, registers an
	 * {@link AnchorCompletionCallback} that increments the hidden anchor once the transaction has completed.
	 *
	 * @param delta Object whose anchors are incremented. Allowed to be {@code null}.
	 * @param action Handler for exceptions raised while incrementing the hidden anchor.
	 * @throws FlxException If incrementing the database anchor fails.
	 */
	static void incrementAnchorOnCommit(final AnchorManager delta, final ActionOnFlxException action) throws FlxException
	{
		final var anchorData = delta != null? delta.incrementDBAnchor() : null;

		if (TransactionSynchronizationManager.isActualTransactionActive())
		{
			LoggingControl.onSynchronizationRegistered();

			// Transaction active: Use callback to perform anchor update after completion of transaction.
			TransactionSynchronizationManager.registerSynchronization(new AnchorCompletionCallback(anchorData, delta, action));
		}
	}
}
