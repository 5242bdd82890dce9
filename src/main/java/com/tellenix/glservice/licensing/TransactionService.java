package com.tellenix.glservice.licensing;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ServedFeature;

import java.util.List;
import java.util.Optional;

/**
 * Contract for methods that a spring-transactional bean implementing it would implement.
 */
public interface TransactionService {

	/**
	 * Acquire all the (cascaded) entities in a transaction that only reads the entities for the purpose of assembling a
	 * new state.
	 * @param incoming licensing request outcome
	 * @return license transaction state, if any
	 */
	@LicensingTransaction(readOnly = true)
	Optional<TransactionState> findRequestEntities(LicensingOutcome incoming) throws FlxException;

	/**
	 * Sync database state with persisted entities.
	 * @param desired new state to synch the database with
	 */
	@LicensingTransaction
	List<ServedFeature> saveTransactionEntities(TransactionState desired) throws FlxException;

	/**
	 * Complete the transaction for the given state.
	 * @param desired new state to synch the database with
	 */
	void completeTransaction(TransactionState desired) throws FlxException;

	/**
	 * Perform the whole licensing transaction for the given outcome.
	 */
	@LicensingTransaction
	List<ServedFeature> performTransaction(LicensingOutcome incoming) throws FlxException;
}
