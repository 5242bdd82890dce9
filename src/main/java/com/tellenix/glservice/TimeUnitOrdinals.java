/*
 * Lookup tables from enum ordinal to a small case number, one for ChronoUnit and one for
 * SharedConstants.ExpirationUnits, sized to each enum's constant count. Any constant not listed
 * keeps the value 0.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

import java.time.temporal.ChronoUnit;

class TimeUnitOrdinals {
	static final int[] CHRONO_UNIT_ORDINALS;
	static final int[] EXPIRATION_UNIT_ORDINALS;

	static {
		CHRONO_UNIT_ORDINALS = new int[ChronoUnit.values().length];
		// Each assignment sits in its own try, so a constant missing at runtime raises
		// NoSuchFieldError only for that slot, which then stays 0 while the others are still
		// filled.
		try {
			CHRONO_UNIT_ORDINALS[ChronoUnit.DAYS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			CHRONO_UNIT_ORDINALS[ChronoUnit.HOURS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			CHRONO_UNIT_ORDINALS[ChronoUnit.MINUTES.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// Here UNKNOWN maps to 5, whereas an unlisted ChronoUnit such as SECONDS maps to 0.
		EXPIRATION_UNIT_ORDINALS = new int[SharedConstants.ExpirationUnits.values().length];
		try {
			EXPIRATION_UNIT_ORDINALS[SharedConstants.ExpirationUnits.DAY.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			EXPIRATION_UNIT_ORDINALS[SharedConstants.ExpirationUnits.HOUR.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			EXPIRATION_UNIT_ORDINALS[SharedConstants.ExpirationUnits.MINUTE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			EXPIRATION_UNIT_ORDINALS[SharedConstants.ExpirationUnits.SECOND.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			EXPIRATION_UNIT_ORDINALS[SharedConstants.ExpirationUnits.UNKNOWN.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
	}

}
