package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.interfaces.persistence.PersistentRefreshable;
import com.tellenix.lm.FlxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * Holds the db entities obtained for the purpose of managing a complex transaction behind a single request.
 */
public class TransactionState implements PersistentRefreshable {
	private final TransactionService service;
	ModelResult settings;
	LicenseExpiryCalculator session;
	GlsClient client;
	GlsClient secondaryClient;
	List<MinimalUsageInfo> usageInfos;
	Map<String, Long> featureCounts = new HashMap<>();
	/** Licensing outcome from some source */
	LicensingOutcome outcome;
	List<FeatureEntry> results;
	List<? extends GlsFeatureSlice> featureSlices = new ArrayList<>();
	List<? extends GlsUsage> usages = new ArrayList<>();
	List<GlsReservationEntry> reservations = new ArrayList<>();
	/** Text used by {@link #toString()}, decoded once when the class is loaded. */
	private static final String[] TEXT;

	static {
		final String[] decoded = new String[11];
		int next = 0;
		String encoded = "";
		int chunkLength = 2;
		int key = 126;
		boolean lastPart = false;
		int pos = 0;
		if (!encoded.isEmpty())
		while (true) {
			final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				final int mask;
				switch (n % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 69;
						break;
					case 3:
						mask = 104;
						break;
					case 4:
						mask = 70;
						break;
					case 5:
						mask = 27;
						break;
					default:
						mask = 8;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[next++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encoded.length()) {
				// each further chunk is prefixed by its length
				chunkLength = encoded.charAt(pos);
				pos++;
			} else if (lastPart) {
				break;
			} else {
				lastPart = true;
				encoded = "";
				chunkLength = 19;
				key = 22;
				pos = 0;
			}
		}
		TEXT = decoded;
	}

	/**
	 * @param owner        the service managing the entities
	 * @param outcome      the licensing outcome
	 */
	public TransactionState(TransactionService owner, LicensingOutcome outcome) {
		this.service = owner;
		this.outcome = outcome;
	}

	/**
	 * Hands this state to the owning service to complete the transaction.
	 */
	public void commit() throws FlxException {
		this.service.completeTransaction(this);
	}

	/**
	 * Reads the entities of this state again, as the owning service finds them for the outcome.
	 */
	@Override
	public void refresh() throws FlxException {
		Optional<TransactionState> fresh = this.service.findRequestEntities(this.outcome);
		if (fresh.isPresent()) {
			TransactionState f = fresh.get();
			settings = f.settings;
			session = f.session;
			client = f.client;
			secondaryClient = f.secondaryClient;
			usageInfos = f.usageInfos;
			featureCounts = f.featureCounts;
			results = f.results;
			featureSlices = f.featureSlices;
			usages = f.usages;
			reservations = f.reservations;
		}
	}

	@Override
	public String toString() {
		return new StringJoiner(TEXT[0], TransactionState.class.getSimpleName() + "", "")
				.add(TEXT[4] + settings)
				.add(TEXT[6] + session)
				.add(TEXT[1] + featureCounts)
				.add(TEXT[3] + client)
				.add(TEXT[10] + secondaryClient)
				.add(TEXT[7] + outcome)
				.add(TEXT[8] + results)
				.add(TEXT[5] + featureSlices)
				.add(TEXT[2] + usages)
				.add(TEXT[9] + reservations)
				.toString();
	}
}
