package com.tellenix.glservice.licensing;

import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.exceptions.ActionOnFlxException;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.logging.LoggingControl;
import com.tellenix.lm.FlxException;

import org.springframework.transaction.support.TransactionSynchronization;

/*
 * Increments the hidden anchor after the surrounding transaction has committed.
 */
class AnchorCompletionCallback implements TransactionSynchronization
{
    final GlsAnchorData anchorData;
    final AnchorManager service;
    final ActionOnFlxException action;

    /**
     * @param anchorDataI
     *            Anchor data returned when incrementing the database anchor. Allowed to be {@code null}.
     * @param delta
     *            Object whose hidden anchor is incremented after the commit.
     * @param actionI
     *            Handler for exceptions raised while incrementing the hidden anchor.
     */
    AnchorCompletionCallback(final GlsAnchorData anchorDataI, final AnchorManager delta, final ActionOnFlxException actionI)
    {
        this.anchorData = anchorDataI;
        this.service = delta;
        this.action = actionI;
    }

    @Override
    public void afterCompletion(final int status)
    {
        final String[] entries = LicensingConfigurationSource$ConfigSource.getStrings();

        if (TransactionSynchronization.STATUS_COMMITTED == status)
        {
            LoggingControl.onTransactionCompleted(true);

            if (null == this.anchorData)
            {
                return;
            }

            try
            {
                this.service.incrementHiddenAnchor(this.anchorData);
                return;
            }
            catch (final FlxException e)
            {
                this.action.handle(e);

                // After a failed anchor update the completion is also reported as failed, unless there are no entries.
                if (entries == null)
                {
                    return;
                }
            }
        }

        LoggingControl.onTransactionCompleted(false);
    }
}
