/*
 * Captures a usage's identifiers and counts at construction so they can be read later without
 * going back to the usage, while keeping a reference to its feature slice for request filtering.
 * selectorAdjust tests that slice against the request's feature-slice predicate and, on a failed
 * test, sets the rejected flag that appearsInRejectedSlice reports; the flag is never cleared, so
 * one rejecting request marks the snapshot for good. toString and the trace message take their
 * labels from the STRINGS table built by the static initializer.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;

import java.util.StringJoiner;

/**
 * A plain implementation of the {@link MinimalUsageInfo} interface holding values copied from a {@link GlsUsage}.
 */
public class UsageSnapshot implements MinimalUsageInfo
{
	private static final FormatLogger LOGGER = FormatLogger.getLogger(UsageSnapshot.class);

	private final String featureName;
    private final String featureVersion;
    private final String partitionName;
    private final boolean orphaned;
    private final Long id;
    private final long useCount;
    private final long reservedCount;
    private final long sliceId;
	private final GlsFeatureSlice featureSlice;
	private boolean rejected = false;

    /**
     * The usage's feature slice is dereferenced for its name, version, partition, orphaned flag
     * and id, so a usage without a slice makes the constructor throw NullPointerException.
     */
    public UsageSnapshot(final GlsUsage usage)
    {
        this.id = usage.getId();
        this.featureName = usage.getFeatureSlice().getFeatureName();
        this.featureVersion = usage.getFeatureSlice().getFeatureVersion();
        this.partitionName = usage.getFeatureSlice().getPartitionName();
        this.orphaned = usage.getFeatureSlice().isOrphaned();
		this.useCount = usage.getUseCount();
		this.reservedCount = usage.getReservedCount();
		// Stored as a primitive long and boxed again by getFslice_Id, so that getter never returns
		// null.
		this.sliceId = usage.getFeatureSlice().getId();
		this.featureSlice = usage.getFeatureSlice();
    }

	public String getFslice_featureName()
	{
		return this.featureName;
	}

	public String getFslice_featureVersion()
	{
		return this.featureVersion;
	}

	@Override
	public long getUseCount()
	{
		return this.useCount;
	}

	@Override
	public long getReservedCount()
	{
		return this.reservedCount;
	}

	@Override
	public Long getId()
	{
		return this.id;
	}

	@Override
	public Long getFslice_Id()
	{
		return this.sliceId;
	}

	public String getFslice_partitionName()
	{
		return this.partitionName;
	}

	public boolean getFslice_orphaned()
	{
		return this.orphaned;
	}

	@Override
	public void selectorAdjust(final GlsRequest requestBean)
	{
		final var feature = (this.featureSlice != null) ? this.featureSlice.getFeature() : null;

		// A null slice leaves the flag unchanged, and the predicate's verdict only ever turns the
		// flag on, so a later request whose predicate accepts the slice does not undo an earlier
		// rejection.
		if (this.featureSlice != null && !requestBean.getFeatureSlicePredicate().test(this.featureSlice))
		{
			this.rejected = true;

			// The trace text is only built when trace logging is enabled; a slice without a
			// feature gets the STRINGS[9] text in place of the vendor string.
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace(STRINGS[0] + this.featureSlice + STRINGS[7] + (feature != null ? feature.getVendorString() : STRINGS[9]));
			}
		}
	}

	@Override
	public boolean appearsInRejectedSlice()
	{
		return this.rejected;
	}

	@Override
	public String toString()
	{
		// Joins the fields with STRINGS[3] after the simple class name as prefix and an empty
		// suffix, in the order name, version, partition, id, use count, slice id, slice and
		// rejected flag.
		return new StringJoiner(STRINGS[3], UsageSnapshot.class.getSimpleName() + "", "").add(STRINGS[10] + this.featureName + "").add(STRINGS[6] + this.featureVersion + "").add(STRINGS[11] + this.partitionName + "").
			add(STRINGS[5] + this.id).add(STRINGS[8] + this.useCount).add(STRINGS[1] + this.sliceId).add(STRINGS[4] + this.featureSlice).add(STRINGS[2] + this.rejected + "").toString();
	}

	private static final String[] STRINGS;

	static
	{
		final var strings = new String[12];
		var count = 0;
		// The second call starts at the count returned by the first and uses a different key, so
		// both batches share one twelve-entry table.
		count = decodeInto(strings, count, "", 17, 12);
		decodeInto(strings, count, "", 13, 110);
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
			target[count++] = decode(encoded.substring(offset, offset + chunkLength), key);
			offset += chunkLength;

			if (offset >= encoded.length())
			{
				return count;
			}

			// A length character larger than the remaining text makes the next substring call
			// throw StringIndexOutOfBoundsException.
			chunkLength = encoded.charAt(offset);
			offset++;
		}
	}

	private static String decode(final String chunk, final int key)
	{
		final char[] chars = chunk.toCharArray();

		for (var index = 0; index < chars.length; index++)
		{
			// With key 12 at index 4 the mask is 89, so that character is XORed with 12 ^ 89 = 85.
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
		}

		return new String(chars).intern();
	}

	private static int mask(final int index)
	{
		switch (index % 7)
		{
			case 0:
				return 81;
			case 1:
				return 96;
			case 2:
				return 97;
			case 3:
				return 5;
			case 4:
				return 89;
			case 5:
				return 91;
			default:
				return 6;
		}
	}
}
