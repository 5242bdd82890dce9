package com.tellenix.glservice.conversions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.rest.serializers.DateDeserializer;
import com.tellenix.glservice.rest.serializers.JsonTimestamp;
import com.tellenix.glservice.rest.serializers.LoggerRegistry;
import com.tellenix.glservice.rest.serializers.UuidSerializer;
import com.tellenix.glservice.types.BindingMode;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.glservice.types.TlsProfile;
import com.tellenix.glservice.validators.DictionarySpecification;
import com.tellenix.glservice.validators.DictionarySpecificationValidator;
import com.tellenix.glservice.validators.HostIdSpecificationValidator;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.DateUtil;
import com.tellenix.lm.binary.Timestamp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The service's parsers and converters of dates, timestamps, binding policies, TLS profiles,
 * host ids and dictionaries: the values they give and the input they refuse.
 */
class ValueParsersTest {

    private static final Date PERMANENT = new Date(Long.MAX_VALUE);

    @Test
    void datesAreReadInTheFormsTheServiceWrites() {
        assertEquals(PERMANENT, DateChecks.parseDate(" Permanent "));
        assertEquals(Date.from(Instant.parse("2025-12-31T00:00:00Z")), DateChecks.parseDate("2025-12-31"));
        assertEquals(Date.from(Instant.parse("2025-12-31T10:15:30Z")), DateChecks.parseDate("2025-12-31T10:15:30Z"));
        assertEquals(Date.from(Instant.parse("2025-12-31T08:15:30.250Z")),
                DateChecks.parseDate("2025-12-31T10:15:30.25+02:00"));
        // without an offset the time is UTC
        assertEquals(Date.from(Instant.parse("2025-12-31T10:15:30Z")), DateChecks.parseDate("2025-12-31T10:15:30"));

        for (String bad : new String[] {"", "31/12/2025", "2025-13-01", "2025-12-31T25:00:00Z", "never"}) {
            assertThrows(IllegalArgumentException.class, () -> DateChecks.parseDate(bad), bad);
        }
    }

    @Test
    void permanentAndDateOnlyChecks() {
        assertTrue(DateChecks.isPermanentDate(DateChecks.getDefaultDate()));
        assertFalse(DateChecks.isPermanentDate(new Date(Long.MAX_VALUE - 1)));
        assertFalse(DateChecks.isPermanentDate(null));

        assertTrue(DateChecks.isDateOnly(Date.from(Instant.parse("2025-12-31T00:00:00Z"))));
        assertTrue(DateChecks.isDateOnly(Date.from(Instant.parse("1969-12-30T00:00:00Z"))));
        assertFalse(DateChecks.isDateOnly(Date.from(Instant.parse("2025-12-31T00:00:00.001Z"))));
        assertFalse(DateChecks.isDateOnly(Date.from(Instant.parse("1969-12-30T12:00:00Z"))));
    }

    @Test
    void timestampsAndDatesConvert() {
        Timestamp permanent = Timestamp.permanent(PropTimeUnits.SECONDS);
        assertEquals(PERMANENT, DateConversions.toDate(permanent));
        assertEquals(new Date(1_700_000_000_000L), DateConversions.toDate(new Timestamp(1_700_000_000L)));
        assertNull(DateConversions.toDate(new Timestamp(42L, PropTimeUnits.SEQUENCE)));

        assertEquals("permanent", DateConversions.toExpirationDate(DateConversions.toDate(permanent)));
        Date noon = Date.from(LocalDate.of(2025, 12, 31).atStartOfDay(ZoneId.systemDefault()).plusHours(12).toInstant());
        assertEquals("31-dec-2025", DateConversions.toExpirationDate(noon));
        Date leapDay = Date.from(LocalDate.of(2024, 2, 29).atStartOfDay(ZoneId.systemDefault()).plusHours(12).toInstant());
        assertEquals("1-mar-2024", DateConversions.toExpirationDate(DateConversions.addInterval(leapDay, 86400)));

        assertEquals(new Date(noon.getTime() + 90_000L), DateConversions.addInterval(noon, 90));
        assertTrue(DateConversions.isUnset(null));
        assertFalse(DateConversions.isUnset(noon));

        assertNull(TimestampConversions.formatTimestamp(null));
        assertEquals("PERMANENT", TimestampConversions.formatTimestamp(permanent));
        assertEquals("PERMANENT", TimestampConversions.formatDate(PERMANENT));
        assertEquals(DateUtil.toDateTime(noon), TimestampConversions.formatDate(noon));
        assertEquals("42", TimestampConversions.formatTimestamp(new Timestamp(42L, PropTimeUnits.SEQUENCE)));
    }

    @Test
    void timestampsOrderAlikeBothWays() {
        assertTrue(Timestamp.permanent(PropTimeUnits.SECONDS).compareTo(new Timestamp(-1L)) > 0);
        Timestamp sequence = new Timestamp(42L, PropTimeUnits.SEQUENCE);
        Timestamp time = new Timestamp(1_700_000_000L);
        assertEquals(1, sequence.compareTo(time));
        assertEquals(-1, time.compareTo(sequence));
    }

    static class User {
        @JsonDeserialize(using = DateDeserializer.class)
        public Date expiry;
    }

    @Test
    void jsonDatesAreReadAndBadOnesRefused() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(Date.from(Instant.parse("2026-01-02T00:00:00Z")),
                mapper.readValue("{\"expiry\":\"2026-01-02\"}", User.class).expiry);
        assertEquals(PERMANENT, mapper.readValue("{\"expiry\":\"PERMANENT\"}", User.class).expiry);
        assertThrows(JsonMappingException.class, () -> mapper.readValue("{\"expiry\":\"02.01.2026\"}", User.class));
    }

    static class Written {
        @JsonSerialize(using = UuidSerializer.class)
        public byte[] uuid = new byte[16];
        public Timestamp expiry = Timestamp.permanent();
        public Timestamp sequence = new Timestamp(42L, PropTimeUnits.SEQUENCE);
    }

    /**
     * A client's UUID written while the loggers are set (as the timing aspect leaves them) marks the
     * serializers' registry; timestamps written after it still give one value each.
     */
    @Test
    void timestampsAreWrittenOnceAfterAUuid() throws Exception {
        final FormatLogger[] loggers = FormatLogger.getLoggers();
        FormatLogger.setLoggers(new FormatLogger[4]);
        try {
            ObjectMapper mapper = new ObjectMapper().addMixIn(Timestamp.class, JsonTimestamp.MixIn.class);
            assertEquals("{\"uuid\":\"00000000-0000-0000-0000-000000000000\",\"expiry\":null,\"sequence\":42}",
                    mapper.writeValueAsString(new Written()));
        } finally {
            FormatLogger.setLoggers(loggers);
            LoggerRegistry.setLoggers(null);
        }
    }

    @Test
    void bindingPoliciesAndTlsProfilesAreReadByName() {
        BindingPolicy hard = new BindingPolicy(" hard ");
        assertEquals(BindingMode.HARD, hard.getMode());
        assertNull(hard.getInterval());
        BindingPolicy grace = new BindingPolicy(30);
        assertEquals(BindingMode.GRACE, grace.getMode());
        assertEquals(30, grace.getInterval());
        assertThrows(IllegalArgumentException.class, () -> new BindingPolicy("strict"));

        assertEquals(TlsProfile.MODERN, TlsProfile.parse("modern"));
        assertEquals(TlsProfile.COMPATIBLE, TlsProfile.parse("Compatible"));
        assertNull(TlsProfile.parse("legacy"));
        assertNull(TlsProfile.parse(null));
    }

    @Test
    void hostIdSpecificationsAreChecked() {
        HostIdSpecificationValidator validator = new HostIdSpecificationValidator();
        assertTrue(validator.isValid(null, null));
        assertTrue(validator.isValid("my-host", null));
        assertTrue(validator.isValid(" 0a1b2c3d4e5f/ethernet ", null));
        assertFalse(validator.isValid("", null));
        assertFalse(validator.isValid("0a1b2c3d4e5f/nosuchtype", null));
        assertFalse(validator.isValid("a/b/ethernet", null));
    }

    @DictionarySpecification(deepDictionary = true)
    private Map<String, Object> deep;

    @DictionarySpecification
    private Map<String, Object> flat;

    @Test
    void dictionariesAreChecked() throws Exception {
        DictionarySpecificationValidator deepValidator = new DictionarySpecificationValidator();
        deepValidator.initialize(getClass().getDeclaredField("deep").getAnnotation(DictionarySpecification.class));
        DictionarySpecificationValidator flatValidator = new DictionarySpecificationValidator();
        flatValidator.initialize(getClass().getDeclaredField("flat").getAnnotation(DictionarySpecification.class));

        Map<String, Object> withList = Map.of("a", "x", "b", 3, "c", List.of("y", 4));
        assertTrue(deepValidator.isValid(withList, null));
        assertFalse(flatValidator.isValid(withList, null));
        assertTrue(flatValidator.isValid(Map.of("a", "x", "b", 3), null));
        assertFalse(deepValidator.isValid(Map.of("c", List.of("y", List.of("z"))), null));
        assertFalse(deepValidator.isValid(Map.of(" ", "x"), null));
        assertFalse(deepValidator.isValid(Map.of("a", 1.5), null));
        assertTrue(deepValidator.isValid(Map.of(), null));
        // a bad list element is not forgiven by a good entry after it
        Map<String, Object> badListFirst = new LinkedHashMap<>();
        badListFirst.put("c", List.of("y", 1.5));
        badListFirst.put("d", "z");
        assertFalse(deepValidator.isValid(badListFirst, null));
    }
}
