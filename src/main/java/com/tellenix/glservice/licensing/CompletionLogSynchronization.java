package com.tellenix.glservice.licensing;

import com.tellenix.glservice.logging.LoggingControl;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Tells the logging whether the transaction was committed once it completes.
 *
 * @see #afterCompletion(int)
 */
class CompletionLogSynchronization implements TransactionSynchronization {
	final ClientReturns clientReturns;

	CompletionLogSynchronization(ClientReturns client) {
		this.clientReturns = client;
	}

	@Override
	public void afterCompletion(int status) {
		LoggingControl.onTransactionCompleted(STATUS_COMMITTED == status);
	}
}
