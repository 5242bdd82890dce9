/*
 * Carries the state of one licensing request between processing steps: ten values fixed at
 * construction (server instance, client, outcome, the slice and usage lists to persist, expiry
 * calculator, requested feature, remaining-count counter, update time and model result) plus a
 * replaceable reservation list and previous client. The constructor stores the given lists and
 * counter by reference, so changes made by the caller or by any holder of this context are seen by
 * both. equals, hashCode and toString cover only the ten constructor values, and toString takes
 * its labels from the table the static initializer fills.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class LicensingContext
{
	private final GlsServerInstance serverInstance;

	private final GlsClient client;

	private final LicensingOutcome outcome;

	private final List<GlsFeatureSliceEntity> slicesToPersist;
	private final List<GlsUsageEntity> usagesToPersist;

	private final LicenseExpiryCalculator expiryCalculator;

	private final FeatureEntry requestParameter;

	/**
	 * The same AtomicLong the caller passed in, so changes made through getRemainingCounts are
	 * visible to that caller.
	 */
	private final AtomicLong remainingCounts;

	private final Timestamp updateTime;

	private final ModelResult modelResult;

	/**
	 * Starts as an empty ArrayList; the setter replaces it without a null check, so it becomes
	 * null after setReservations(null).
	 */
	private List<GlsReservationEntry> reservations;

	/**
	 * Stays null until setPreviousClient is called.
	 */
	private GlsClient previousClient;

	public List<GlsReservationEntry> getReservations()
	{
		// Returns the stored list itself, so adding to it changes this context's reservations.
		return this.reservations;
	}

	public void setReservations(final List<GlsReservationEntry> reservationEntryList)
	{
		this.reservations = reservationEntryList;
	}

	public GlsClient getPreviousClient()
	{
		return this.previousClient;
	}

	public void setPreviousClient(final GlsClient previousClient)
	{
		this.previousClient = previousClient;
	}

	/**
	 * Creates the context holding the state of a licensing request.
	 *
	 * @param instance Server instance.
	 * @param newClient Client of the request.
	 * @param outcome Outcome of the request.
	 * @param slicesToBePersisted Feature slices to be persisted.
	 * @param usagesToBePersisted Usages to be persisted.
	 * @param expiryCalculator Expiry calculator.
	 * @param requestParameter Request parameter.
	 * @param remainingCountsToReturn Remaining counts to return.
	 * @param updateTime Timestamp of the update.
	 * @param modelResult Result of the model.
	 */
	public LicensingContext(final GlsServerInstance instance, final GlsClient newClient, final LicensingOutcome outcome,
							final List<GlsFeatureSliceEntity> slicesToBePersisted, final List<GlsUsageEntity> usagesToBePersisted, final LicenseExpiryCalculator expiryCalculator,
							final FeatureEntry requestParameter, final AtomicLong remainingCountsToReturn, final Timestamp updateTime, final ModelResult modelResult)
	{
		this.serverInstance = instance;
		this.client = newClient;
		this.outcome = outcome;
		this.slicesToPersist = slicesToBePersisted;
		this.usagesToPersist = usagesToBePersisted;
		this.expiryCalculator = expiryCalculator;
		this.requestParameter = requestParameter;
		this.remainingCounts = remainingCountsToReturn;
		this.updateTime = updateTime;
		this.modelResult = modelResult;
		this.reservations = new ArrayList<>(); // Initialize with non-null value
	}

	public GlsServerInstance getServerInstance()
	{
		return this.serverInstance;
	}

	public GlsClient getClient()
	{
		return this.client;
	}

	public LicensingOutcome getOutcome()
	{
		return this.outcome;
	}

	public List<GlsFeatureSliceEntity> getSlicesToPersist()
	{
		return this.slicesToPersist;
	}

	public List<GlsUsageEntity> getUsagesToPersist()
	{
		return this.usagesToPersist;
	}

	public LicenseExpiryCalculator getExpiryCalculator()
	{
		return this.expiryCalculator;
	}

	public FeatureEntry getRequestParameter()
	{
		return this.requestParameter;
	}

	public AtomicLong getRemainingCounts()
	{
		return this.remainingCounts;
	}

	public Timestamp getUpdateTime()
	{
		return this.updateTime;
	}

	public ModelResult getModelResult()
	{
		return this.modelResult;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Reservations and previousClient are not compared, so two contexts that differ only there
		// are equal; the getClass check keeps a subclass instance from ever equalling a
		// LicensingContext.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final LicensingContext lcc = (LicensingContext) o;
		return Objects.equals(this.serverInstance, lcc.serverInstance) && Objects.equals(this.client, lcc.client) && Objects.equals(this.outcome, lcc.outcome) && Objects.equals(
			this.slicesToPersist, lcc.slicesToPersist) && Objects.equals(this.usagesToPersist, lcc.usagesToPersist) && Objects.equals(this.expiryCalculator, lcc.expiryCalculator) && Objects.equals(this.requestParameter,
			lcc.requestParameter) && Objects.equals(this.remainingCounts, lcc.remainingCounts) && Objects.equals(this.updateTime, lcc.updateTime) && Objects.equals(this.modelResult, lcc.modelResult);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same ten fields as equals. Because List hash codes follow their elements,
		// adding to slicesToPersist or usagesToPersist changes the hash, so a context used as a
		// hash key must not have those lists changed.
		return Objects.hash(this.serverInstance, this.client, this.outcome, this.slicesToPersist, this.usagesToPersist, this.expiryCalculator, this.requestParameter, this.remainingCounts, this.updateTime, this.modelResult);
	}

	@Override
	public String toString()
	{
		final StringBuilder debugString = new StringBuilder(STRINGS[6]);
		// serverInstance is dereferenced for its id, so a null server instance throws
		// NullPointerException here, while null values in the other fields are appended as the
		// text null.
		debugString.append(STRINGS[8]).append(this.serverInstance.getServerInstanceId()).append(STRINGS[1]).append(this.client).append(STRINGS[0]).append(this.outcome);
		debugString.append(STRINGS[3]).append(this.slicesToPersist).append(STRINGS[9]).append(this.usagesToPersist).append(STRINGS[5]).append(this.requestParameter);
		debugString.append(STRINGS[7]).append(this.remainingCounts).append(STRINGS[2]).append(this.updateTime).append(STRINGS[4]).append(this.modelResult);
		debugString.append('}');
		return debugString.toString();
	}

	private static final String[] STRINGS;

	static
	{
		final var strings = new String[10];
		// The count returned by the first call is passed to the second, so the second batch is
		// written after the first; both batches together must fit in the ten slots or an
		// ArrayIndexOutOfBoundsException is thrown.
		var count = 0;
		count = decodeInto(strings, count, "", 10, 114);
		decodeInto(strings, count, "", 9, 116);
		STRINGS = strings;
	}

	/**
	 * Decodes the chunks of the given text into the target array. Every chunk after the first one is preceded by
	 * a character holding its length.
	 *
	 * @return Number of entries filled in the target array.
	 */
	private static int decodeInto(final String[] target, int count, final String encoded, final int firstLength, final int key)
	{
		var offset = 0;
		var chunkLength = firstLength;

		if (encoded.isEmpty()) return count;
		while (true)
		{
			// Each chunk after the first is read with the length held in the single character
			// before it; for example, a first length of 10 followed by a length character of value
			// 4 and then four more characters at the end of the text yields a 10-character entry
			// and a 4-character entry, and returns count + 2.
			target[count++] = decode(encoded.substring(offset, offset + chunkLength), key);
			offset += chunkLength;

			if (offset >= encoded.length())
			{
				return count;
			}

			chunkLength = encoded.charAt(offset);
			offset++;
		}
	}

	private static String decode(final String chunk, final int key)
	{
		final char[] chars = chunk.toCharArray();

		for (var index = 0; index < chars.length; index++)
		{
			// With key 114 at index 3 the mask is 23, so that character is XORed with 114 ^ 23 =
			// 101; the mask pattern repeats every seven characters.
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
		}

		return new String(chars).intern();
	}

	private static int mask(final int index)
	{
		switch (index % 7)
		{
			case 0:
				return 125;
			case 1:
				return 8;
			case 2:
				return 18;
			case 3:
				return 23;
			case 4:
				return 93;
			case 5:
				return 49;
			default:
				return 39;
		}
	}
}
