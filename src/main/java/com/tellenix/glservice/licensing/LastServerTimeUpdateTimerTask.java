/*
 * Periodically records the current server time: each tick reads the system clock as epoch
 * milliseconds and hands it to the injected DbBindingInfoService, while the time between ticks
 * comes from the server configuration for the injected single-instance setting. The bean is active
 * only under the "lls" Spring profile, and its collaborators arrive by setter and field injection,
 * so tick and getInterval work only after injection has finished. A static initializer fills the
 * STRINGS table, from which the timer name and the superclass constructor arguments are taken.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.scheduling.AbstractConfiguredTimer;

import java.time.Instant;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

/**
 * Timer task that periodically stores the current time through the {@link DbBindingInfoService}.
 */
@Profile("lls")
public class LastServerTimeUpdateTimerTask extends AbstractConfiguredTimer
{
    private static final FormatLogger LOGGER;

    private static final String timerName;
	private static final int PERIOD = 1;

    private DbBindingInfoService dbBindingInfoService;

    private SingleInstanceConfig serverInstance;

    @Autowired
    private ServerConfiguration configuration;

	@Autowired
	public void setDbBindingInfoService(final DbBindingInfoService dbBindingInfoService)
	{
		this.dbBindingInfoService = dbBindingInfoService;
	}

	@Autowired
	public void setServerInstance(final SingleInstanceConfig serverInstance)
	{
		this.serverInstance = serverInstance;
	}

	public LastServerTimeUpdateTimerTask()
    {
        // The static initializer has already run by the time any instance is created, so the
        // entries read here are set by then; PERIOD is passed through unchanged.
        super(STRINGS[1], STRINGS[2], PERIOD);
    }
    
    @Instrumentation.Timer("lastServerTime")
    public void tick()
    {
       	// The value is milliseconds since the epoch in UTC, independent of the server's time zone.
       	final long now = Instant.now().toEpochMilli();
    	this.dbBindingInfoService.updateLastServerTime(now);
    }

    @Override
    public int getInterval()
    {
        // Both configuration and serverInstance are injected, so calling this before injection
        // throws NullPointerException.
        return this.configuration.getLastServerTimeUpdateInterval(this.serverInstance.getSingleInstance());
    }

    private static final String[] STRINGS;

	static
	{
		final var strings = new String[3];
		decodeInto(strings, 0, "", 22, 112);
		STRINGS = strings;
		timerName = STRINGS[0];
		LOGGER = FormatLogger.getLogger(LastServerTimeUpdateTimerTask.class);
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

			chunkLength = encoded.charAt(offset);
			offset++;
		}
	}

	private static String decode(final String chunk, final int key)
	{
		final char[] chars = chunk.toCharArray();

		for (var index = 0; index < chars.length; index++)
		{
			// Each character is XORed with key ^ mask(index), and applying the same step again
			// restores the input; for example, with key 112 at index 9 the mask is mask(2) = 41,
			// so that character is XORed with 112 ^ 41 = 89.
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
		}

		return new String(chars).intern();
	}

	private static int mask(final int index)
	{
		switch (index % 7)
		{
			case 0:
				return 37;
			case 1:
				return 25;
			case 2:
				return 41;
			case 3:
				return 100;
			case 4:
				return 15;
			case 5:
				return 8;
			default:
				return 49;
		}
	}
}
