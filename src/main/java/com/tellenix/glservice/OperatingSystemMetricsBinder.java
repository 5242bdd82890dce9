/*
 * Registers Micrometer gauges for process CPU load, system CPU load and, on Unix-like JVMs, the
 * open file descriptor count. Gauge names and units come from an eight-entry string table built in
 * the static initializer. Each gauge applies a static getter function to the platform
 * OperatingSystemMXBean whenever the registry samples it. The three public name constants are
 * copied from table entries 0, 1 and 3.
 */
package com.tellenix.glservice;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.util.function.Function;

public class OperatingSystemMetricsBinder implements MeterBinder {

	private static final Function<OperatingSystemMXBean, Double> processCpuLoad;
	private static final Function<OperatingSystemMXBean, Double> systemCpuLoad;
	private static final Function<OperatingSystemMXBean, Long> openFileDescriptorCount;
	public static final String systemCpuMetricName;
	public static final String processCpuMetricName;
	public static final String fileDescriptorMetricName;
	private static final String[] stringTable;

	@Override
	public void bindTo(MeterRegistry meterRegistry) {
		// The cast to the com.sun.management interface throws ClassCastException if the platform
		// bean does not implement it; getOperatingSystemMXBean is package-visible and overridable.
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) getOperatingSystemMXBean();
		// Table entries 2 and 4 give this gauge's name and unit, entries 5 and 6 the system CPU
		// gauge's, and entries 7 and 6 the descriptor gauge's, so the last two share a unit.
		Gauge.builder(stringTable[2], this, binder -> binder.readMetric(processCpuLoad, operatingSystemMXBean))
				.baseUnit(stringTable[4]).register(meterRegistry);
		Gauge.builder(stringTable[5], this, binder -> binder.readMetric(systemCpuLoad, operatingSystemMXBean))
				.baseUnit(stringTable[6]).register(meterRegistry);
		// Only the Unix subtype exposes getOpenFileDescriptorCount, and the cast inside
		// openFileDescriptorCount relies on this check.
		if (operatingSystemMXBean instanceof UnixOperatingSystemMXBean) {
			Gauge.builder(stringTable[7], this,
					binder -> binder.readMetric(openFileDescriptorCount, operatingSystemMXBean)).baseUnit(stringTable[6])
					.register(meterRegistry);
		}
	}

	java.lang.management.OperatingSystemMXBean getOperatingSystemMXBean() {
		return ManagementFactory.getOperatingSystemMXBean();
	}

	private <T> T readMetric(Function<OperatingSystemMXBean, T> remappingFunction,
							 OperatingSystemMXBean operatingSystemMXBean) {
		return remappingFunction.apply(operatingSystemMXBean);
	}

	private static String[] stringTableCache;

	public static void setStringTable(String[] stringTableCache) {
		OperatingSystemMetricsBinder.stringTableCache = stringTableCache;
	}

	public static String[] getStringTable() {
		return stringTableCache;
	}

	static {
		String[] table = new String[8];
		String[] cacheTable = new String[2];
		int index = 0;
		String source = "";
		int sourceLength = "".length();
		// The table is filled from two sources in turn into one running index. The first uses seed
		// 95 and starts with 16-character chunks. When it runs out, state is reset for the second,
		// which uses seed 75 and starts with 9-character chunks. Decoding ends when the second is
		// used up, so together they must yield at most eight strings.
		char chunkLength = '\u0010';
		setStringTable(cacheTable);
		int position = -1;

		// decodes the string table chunk by chunk from two sources
		decode:
		while (!source.isEmpty()) {
			int seed = 95;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int currentSeed = seed;
				int charIndex = 0;
				while (true) {
					if (charCount <= charIndex) {
						String decoded = new String(chars).intern();
						// Pass -1 marks the first source and switches to the second when it ends;
						// pass 0 marks the second and leaves the outer loop when it ends.
						switch (currentPass) {
							case 0:
								table[index++] = decoded;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								break decode;
							default:
								table[index++] = decoded;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue decode;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						seed = 75;
						position++;
						chunk = source.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int key;
					switch (charIndex % 7) {
						case 0:
							key = 11;
							break;
						case 1:
							key = 37;
							break;
						case 2:
							key = 39;
							break;
						case 3:
							key = 65;
							break;
						case 4:
							key = 109;
							break;
						case 5:
							key = 116;
							break;
						default:
							key = 5;
							break;
					}
					// Both sources share this seven-value key cycle; only the seed differs.
					chars[charIndex] = (char) (chars[charIndex] ^ (currentSeed ^ key));
					charIndex++;
				}
			}
		}

		stringTable = table;

		systemCpuMetricName = stringTable[0];
		processCpuMetricName = stringTable[1];
		fileDescriptorMetricName = stringTable[3];

		processCpuLoad = OperatingSystemMXBean::getProcessCpuLoad;
		systemCpuLoad = OperatingSystemMXBean::getSystemCpuLoad;

		// This cast is unchecked here; it is only reached through the gauge that bindTo registers
		// after its instanceof test.
		openFileDescriptorCount = (operatingSystem) -> ((UnixOperatingSystemMXBean) operatingSystem)
				.getOpenFileDescriptorCount();
	}
}
