/*
 * Wraps one MeterRegistry supplied at construction and forwards meter creation to it, so callers
 * register counters, summaries, timers and gauges through a single object. Two builders add
 * histogram settings. One is a distribution summary bounded to 1 to 500 in the class's base unit;
 * the other is a timer bounded to 1 ms to 10 s that publishes the median and the 95th percentile.
 * The base unit is unmasked once in the static block with a seven-position XOR key, before any
 * instance can use it.
 */
package com.tellenix.glservice;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.lang.Nullable;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Thin wrapper that creates meters in a MeterRegistry.
 *
 */
public class Metrics {
    /**
     * The registry is final and every method delegates to it. Meters created through different
     * Metrics objects on the same registry are therefore shared by name and tags.
     */
    public Metrics(MeterRegistry meterReg) {
        registry = meterReg;
    }

    public Counter counter(String name, Iterable<Tag> tags) {
        return registry.counter(name, tags);
    }

    public Counter counter(String name, String... tags) {
        return registry.counter(name, tags);
    }

    public DistributionSummary summary(String name, Iterable<Tag> tags) {
        return registry.summary(name, tags);
    }

    public DistributionSummary summary(String name, String... tags) {
        return registry.summary(name, tags);
    }

    public Timer timer(String name, Iterable<Tag> tags) {
        return registry.timer(name, tags);
    }

    public Timer timer(String name, String... tags) {
        return registry.timer(name, tags);
    }

    /**
     * Creates a distribution summary for values expected between 1 and 500
     * @param name
     * @param tags
     * @return the registered summary
     */
    @Nullable
    public DistributionSummary timerSummary(String name, String... tags) {
        // Percentile histogram buckets are limited to the 1 to 500 range, which keeps the bucket
        // count bounded. register returns the existing summary if one with the same name and tags
        // is already in the registry.
        return DistributionSummary
            .builder(name)
            .tags(tags)
            .baseUnit(baseUnit)
            .publishPercentileHistogram(true)
            .minimumExpectedValue(1.0)
            .maximumExpectedValue(500.0)
            .register(registry);
    }
    
    @Nullable
    public Timer histogramTimer(String name, String... tags) {
        // Publishes the 0.5 and 0.95 percentiles computed client side, plus histogram buckets
        // between 1 millisecond and 10 seconds.
        return Timer.builder(name)
            .tags(tags)
            .publishPercentiles(.5, .95)
            .publishPercentileHistogram(true)
            .minimumExpectedValue(Duration.ofMillis(1))
            .maximumExpectedValue(Duration.ofSeconds(10))
            .register(registry);
    }
    
    /**
     * Returns obj itself so the caller can keep a strong reference. The registry holds it weakly,
     * and the gauge stops reporting once obj is garbage collected.
     */
    @Nullable
    public <T> T gauge(String name, Iterable<Tag> tags, T obj, ToDoubleFunction<T> valueFunction) {
        return registry.gauge(name, tags, obj, valueFunction);
    }

    @Nullable
    public <T extends Number> T gauge(String name, Iterable<Tag> tags, T number) {
        return registry.gauge(name, tags, number);
    }

    @Nullable
    public <T extends Number> T gauge(String name, T number) {
        return registry.gauge(name, number);
    }

    @Nullable
    public <T> T gauge(String name, T obj, ToDoubleFunction<T> valueFunction) {
        return registry.gauge(name, obj, valueFunction);
    }

    @Nullable
    public <T extends Collection<?>> T gaugeCollectionSize(String name, Iterable<Tag> tags, T collection) {
        return registry.gaugeCollectionSize(name, tags, collection);
    }

    @Nullable
    public <T extends Map<?, ?>> T gaugeMapSize(String name, Iterable<Tag> tags, T map) {
        return registry.gaugeMapSize(name, tags, map);
    }

    public List<Meter> getMeters() {
        return registry.getMeters();
    }

    public static void setStringTable(String[] stringTable) {
        Metrics.stringTable = stringTable;
    }

    public static String[] getStringTable() {
        return stringTable;
    }
    
    private final MeterRegistry registry;
    private static String[] stringTable;
    private static final String baseUnit;

    static {
        setStringTable(new String[5]);
        char[] charArray = "".toCharArray();
        int intLen = charArray.length;
        int workingKey = 87;
        // Each char is XORed with 87 XOR a key part that repeats every seven positions, so at
        // position 0 the mask is 87^94 = 9.
        for (int intIndex = 0; intIndex < intLen; intIndex++) {
            int keyPart;
            switch (intIndex % 7) {
                case 0:
                    keyPart = 94;
                    break;
                case 1:
                    keyPart = 65;
                    break;
                case 2:
                    keyPart = 45;
                    break;
                case 3:
                    keyPart = 52;
                    break;
                case 4:
                    keyPart = 57;
                    break;
                case 5:
                    keyPart = 98;
                    break;
                default:
                    keyPart = 55;
            }
            charArray[intIndex] = (char) (charArray[intIndex] ^ (workingKey ^ keyPart));
        }
        baseUnit = new String(charArray).intern();
    }
}
