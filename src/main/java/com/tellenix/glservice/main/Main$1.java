/*
 * Holds lookup tables for switch statements over the RunState and LoggingStyle enums, mapping each
 * constant's ordinal to a case number starting at 1. Each entry is set in its own try block that
 * catches NoSuchFieldError, so a constant missing from the enum at run time leaves its slot at 0
 * instead of failing class initialization.
 */
package com.tellenix.glservice.main;

import com.tellenix.glservice.logging.LoggingStyle;

class Main$1 {
	static final int[] $SwitchMap$com$tellenix$glservice$logging$LoggingStyle;
	/**
	 * Sized by values().length so every ordinal has a slot; a slot left at 0 matches no case
	 * number.
	 */
	static final int[] $SwitchMap$com$tellenix$glservice$main$RunState = new int[RunState.values().length];

	static {
		try {
			$SwitchMap$com$tellenix$glservice$main$RunState[RunState.CONSOLE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$main$RunState[RunState.SERVICE_UPDATE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$main$RunState[RunState.SERVICE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$main$RunState[RunState.ERROR.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// For example, if JSON has ordinal 3, slot 3 holds 2, and a switch on JSON picks the
		// second LoggingStyle case.
		$SwitchMap$com$tellenix$glservice$logging$LoggingStyle = new int[LoggingStyle.values().length];
		try {
			$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[LoggingStyle.SYSTEMD.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[LoggingStyle.JSON.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[LoggingStyle.JSON_ROLLOVER.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[LoggingStyle.DAILY_ROLLOVER.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[LoggingStyle.CONTINUOUS.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
	}
}
