package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.lm.FlxException;

import java.util.List;

/**
 * Operations used while licensing the features selected for a request.
 */
public interface LicensingOperations
{
	/**
	 * Processes the given feature selection for the client.
	 *
	 * @throws FlxException On failure.
	 */
	void processRequest(final List<FeatureEntry> selection, final GlsClient detachedClient, final GlsClient cachedClient, final LicensingOutcome outcome,
		final List<? extends GlsFeatureSlice>  sliceResultList, final List<? extends GlsUsage> usageResultList, final LicenseExpiryCalculator expiryCalculator,
		final ModelResult result, final List<GlsReservationEntry> reservationResultList) throws FlxException;

	/**
	 * Adjusts the client state.
	 *
	 * @param client Client state
	 * @param expiryCalculator Expiry calculator
	 * @param nodeListMap Usages of the client
	 * @return Adjusted client
	 */
	GlsClient adjustClient(final GlsClient client, final LicenseExpiryCalculator expiryCalculator, final List<? extends GlsUsage> nodeListMap);

	/**
	 * Prepares the client for the request.
	 *
	 * @param detachedClient Client of the request.
	 * @return Prepared client.
	 * @throws FlxException On failure.
	 */
	GlsClient prepareClient(final GlsClient detachedClient) throws FlxException;

	/**
	 * Refreshes the given usages.
	 *
	 * @return Given list of entities.
	 */
	List<GlsUsageEntity> refreshUsages(final List<GlsUsageEntity> nodeListMap);

	/**
	 * Saves the usages for a capability request.
	 *
	 * @return List of usages.
	 * @throws FlxException On failure.
	 */
	List<? extends GlsUsage> capRequestSave(final CapRequestContext capRequestContext, final LicenseExpiryCalculator expiryCalculator,
		final List<? extends GlsFeatureSlice> fSliceResultList, final List<? extends GlsUsage> usageList, final GlsClient client) throws FlxException;

	/**
	 * Detaches the preview entities of the given transaction state.
	 *
	 * @param transactionState State holding the entities.
	 */
	void detachPreviewEntities(final TransactionState transactionState);

	/**
	 * Applies the given licensing context.
	 *
	 * @param lcc Context of the request.
	 * @throws FlxException On failure.
	 */
	void applyContext(final LicensingContext lcc) throws FlxException;
}
